/*
 * Shows one vocabulary word to learn. It fetches the word from the backend, then fills a word
 * label, a pronunciation button, a WebView holding a definition scraped from a Google search page,
 * a sentence-practice dialog, and Next and known buttons. Logged-in users get the next word from a
 * per-user endpoint called with the auth token and can mark it known. Anonymous users get a random
 * word and the known button is hidden. The word position, maximum and known count arrive as
 * fragment arguments and go back to the host through OnNextSelectedListener. DictionaryWorker sets
 * mLearnt, which the Next button reads to decide whether the position advances.
 */
package com.garvelia.wordcraft.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.elmargomez.typer.Typer;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.garvelia.wordcraft.R;
import com.garvelia.wordcraft.utility.Api;
import com.garvelia.wordcraft.view.WheelProgressDialog;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LearnFragment extends BaseFragment {
	private static final String TAG = "LearnFragment";
	private static final String ARG_WORD_NUMBER = "word_number";
	private static final String ARG_MAX_WORDS = "max_words";
	private static final String ARG_KNOWN_WORDS = "known_words";

	private MediaPlayer mMediaPlayer;
	/**
	 * Starts true and is rewritten by DictionaryWorker: true when a definition block was found,
	 * false when the error text was loaded instead.
	 */
	private boolean mLearnt = true;
	private int mWordNumber; // current word position
	private int mMaxWords; // max number of words to learn
	/**
	 * Next passes this value back unchanged; the known-word button passes it back plus one.
	 */
	private int mKnownWords; // number of words already learnt
	/**
	 * Owned by DictionaryWorker, and kept as a field so both the IOException path and
	 * onPostExecute can dismiss it.
	 */
	private WheelProgressDialog pDialog;

	private LinearLayout mDictionary;
	private TextView mWord;
	private ImageView mSpeaker;
	private Button mKnowThis;
	private WebView mWordMeaning;
	private Button mMakeSentence;
	private Button mNext;

	private OnNextSelectedListener mListener;
	private WordsLearntListener mWordsLearntListener;
	/**
	 * Built on the thread that constructs the fragment, normally the main thread, so
	 * DictionaryWorker can post WebView updates from its background thread through it.
	 */
	Handler uiHandler = new Handler();

	/**
	 * Stores the three counters in the argument bundle, which onCreate reads back; unlike
	 * constructor arguments, the bundle survives fragment recreation.
	 */
	public static LearnFragment newInstance(int wordNumber, int maxWords, int knownWords) {
		LearnFragment fragment = new LearnFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_WORD_NUMBER, wordNumber);
		args.putInt(ARG_MAX_WORDS, maxWords);
		args.putInt(ARG_KNOWN_WORDS, knownWords);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement OnNextSelectedListener or attaching fails with a
		// RuntimeException. WordsLearntListener is optional and is only logged when missing, so
		// its field can stay null and the known-word handler checks for that.
		if (context instanceof OnNextSelectedListener) {
			mListener = (OnNextSelectedListener) context;
			if (context instanceof WordsLearntListener) {
				mWordsLearntListener = (WordsLearntListener) context;
			} else {
				Log.i(TAG, "Activity does not implement WordsLearntListener");
			}
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnNextSelectedListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping both references means the fragment no longer holds the detached activity.
		mListener = null;
		mWordsLearntListener = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases any audio player the speaker button started.
		killMediaPlayer();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Logs a "learn" event and an Answers content view, both tagged with whether the user is
		// logged in.
		Bundle params = new Bundle();
		params.putBoolean("is_user", isLoggedIn());
		mFirebaseAnalytics.logEvent("learn", params);

		Answers.getInstance().logContentView(new ContentViewEvent()
				.putContentName("Learn")
				.putContentType("Activity")
				.putContentId(TAG)
				.putCustomAttribute("is_user", isLoggedIn() ? "YES" : "NO"));

		// Without arguments, all three counters stay 0.
		if (getArguments() != null) {
			mWordNumber = getArguments().getInt(ARG_WORD_NUMBER);
			mMaxWords = getArguments().getInt(ARG_MAX_WORDS);
			mKnownWords = getArguments().getInt(ARG_KNOWN_WORDS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_learn, container, false);
		setHelp(rootView);
		setMessage(rootView);

		// For logged-in users, the user help text is put in front of the general help text with a
		// space between them.
		String learnHelpTextUser = getString(R.string.learn_help_text_user);
		String learnHelpText = getString(R.string.learn_help_text);
		if (isLoggedIn()) {
			learnHelpText =  learnHelpTextUser + " " + learnHelpText;
		}

		Spannable helpText = new SpannableString(learnHelpText);

		String iKnowThisWord = getString(R.string.i_know_this_word);
		String next = getString(R.string.next);
		String makeASentence = getString(R.string.make_a_sentence);
		String speaker = getString(R.string.speaker);

		// Each label is found with indexOf and then bolded. If a label were missing from the text,
		// indexOf would give -1, a span start that setSpan rejects, so the help strings must
		// contain every label searched for. The known-word label is only searched when logged in,
		// the case where the user text was put in front. Example: in "Tap Next to go on", "Next"
		// spans from 4 to 8.
		if (isLoggedIn()) {
			int startKnown = learnHelpText.indexOf(iKnowThisWord);
			int endKnown = startKnown + iKnowThisWord.length();
			helpText.setSpan(new StyleSpan(Typeface.BOLD), startKnown, endKnown, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		int startNext = learnHelpText.indexOf(next);
		int endNext = startNext + next.length();
		helpText.setSpan(new StyleSpan(Typeface.BOLD), startNext, endNext, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		int startMake = learnHelpText.indexOf(makeASentence);
		int endMake = startMake + makeASentence.length();
		helpText.setSpan(new StyleSpan(Typeface.BOLD), startMake, endMake, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		int startSpeaker = learnHelpText.indexOf(speaker);
		int endSpeaker = startSpeaker + speaker.length();
		helpText.setSpan(new StyleSpan(Typeface.BOLD), startSpeaker, endSpeaker, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		mHelp.setText(helpText);

		mDictionary = (LinearLayout) rootView.findViewById(R.id.dictionary);

		mWord = (TextView) rootView.findViewById(R.id.word);
		// The same Roboto-Regular typeface goes on the word and on all three buttons.
		Typer typer = Typer.set(getActivity());
		mWord.setTypeface(typer.getFont("Roboto-Regular.ttf"));

		mSpeaker = (ImageView) rootView.findViewById(R.id.speaker);

		mKnowThis = (Button) rootView.findViewById(R.id.know_this);
		mKnowThis.setTypeface(typer.getFont("Roboto-Regular.ttf"));

		mWordMeaning = (WebView) rootView.findViewById(R.id.word_meaning);

		mMakeSentence = (Button) rootView.findViewById(R.id.make_sentence);
		mMakeSentence.setTypeface(typer.getFont("Roboto-Regular.ttf"));

		mNext = (Button) rootView.findViewById(R.id.next);
		mNext.setTypeface(typer.getFont("Roboto-Regular.ttf"));

		// Login decides both whether the known button is shown and which endpoint supplies the
		// word. The fetch is asynchronous, so the views are only filled in later by its callback.
		if (isLoggedIn()) {
			mKnowThis.setVisibility(View.VISIBLE);
			getNextWord();
		} else {
			mKnowThis.setVisibility(View.GONE);
			getRandomWord();
		}
		return rootView;
	}

	/**
	 * Builds the per-user URL from the endpoint, a separator and userEmail, then shows a
	 * cancelable progress wheel. It requests JSON with the auth token and a 6-second timeout. On a
	 * network error the dictionary section is hidden and a generic error is shown.
	 */
	private void getNextWord() {
		String getNextWordUrl = Api.getEndpoint("/api/word/getNextWord", "/", userEmail);
		final WheelProgressDialog progressDialog = WheelProgressDialog.show(getActivity(), null, null, true, true);
		Ion.with(this)
				.load(getNextWordUrl)
				.setTimeout(6000)
				.setHeader("Authorization", userToken)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						progressDialog.dismiss();
						if (e != null) {
							hideDictionary();
							showError(getString(R.string.error_get_word));
							return;
						}
						// The response must carry an integer "status". A value of 1 comes with
						// "word"; any other value comes with a "message" that is shown to the
						// user.
						int status = result.get("status").getAsInt();
						if (status == 1) {
							Log.i(TAG, "Getting words succeeded");
							String word = result.get("word").getAsString();

							// Each setter binds the word to one view. setWordMeaning starts the
							// background definition lookup, which later sets the mLearnt flag that
							// the Next handler wired here reads.
							setWord(word);
							setMarkAsKnown(word);
							setSpeaker(word);
							setWordMeaning(word);
							setMakeSentence(word);
							setNext();
						} else {
							Log.e(TAG, "Getting words failed");
							hideDictionary();
							showError(result.get("message").getAsString());
						}
					}
				});
	}

	/**
	 * Same flow as getNextWord, but against the random-word endpoint and without the auth header;
	 * the known button is hidden instead of wired.
	 */
	private void getRandomWord() {
		String getRandomWordUrl = Api.getEndpoint("/api/word/getRandomWord");
		final WheelProgressDialog progressDialog = WheelProgressDialog.show(getActivity(), null, null, true, true);
		Log.d(TAG, "RANDOM WORD URL:" + getRandomWordUrl);
		Ion.with(this)
				.load(getRandomWordUrl)
				.setTimeout(6000)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						progressDialog.dismiss();
						if (e != null) {
							hideDictionary();
							showError(getString(R.string.error_get_word));
							return;
						}
						int status = result.get("status").getAsInt();
						if (status == 1) {
							Log.i(TAG, "Getting words succeeded");
							String word = result.get("word").getAsString();

							setWord(word);
							hideMarkAsKnown();
							setSpeaker(word);
							setWordMeaning(word);
							setMakeSentence(word);
							setNext();
						} else {
							Log.e(TAG, "Getting words failed");
							hideDictionary();
							showError(result.get("message").getAsString());
						}
					}
				});
	}


	private void hideDictionary() {
		mDictionary.setVisibility(View.GONE);
	}

	private void setWord(String word) {
		mWord.setText(word);
	}

	/**
	 * On click, it first tells the host to move on with the same position and the known count plus
	 * one. It then reports the stored WORDS_LEARNT count plus one to the optional listener, and
	 * posts email and word to the mark-as-known endpoint. The stored count is overwritten by the
	 * server's "wordsLearnt" only when the status is 1; errors and other statuses are only logged.
	 * Example: stored 4, the listener gets 5, the server replies 5, and preferences then hold 5.
	 */
	private void setMarkAsKnown(final String word) {
		final String markWordAsKnownUrl = Api.getEndpoint("/api/craftWord/markAsKnown");
		mKnowThis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onLearnNext(mWordNumber, mMaxWords, (mKnownWords + 1));

				int wordsLearnt = sharedPreferences.getInt("WORDS_LEARNT", 0);
				if (mWordsLearntListener == null) {
					Log.i(TAG, "Words Learnt listener is null");
				} else {
					mWordsLearntListener.updateWordsLearnt(wordsLearnt + 1);
				}

				final WheelProgressDialog progressDialog = WheelProgressDialog.show(getActivity(), null, null, true, true);
				Ion.with(getActivity())
						.load(markWordAsKnownUrl)
						.setTimeout(6000)
						.setHeader("Authorization", userToken)
						.setBodyParameter("email", userEmail)
						.setBodyParameter("word", word)
						.asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception e, JsonObject result) {
								progressDialog.dismiss();
								if (e != null) {
									Log.e(TAG, (e.getMessage() == null) ? "Error" : e.getMessage());
								} else {
									int status = result.get("status").getAsInt();
									if (status == 1) {
										Log.i(TAG, String.format("Mark word %s for user %s succeeded", word, userEmail));
										int wordsLearnt = result.get("wordsLearnt").getAsInt();
										SharedPreferences.Editor editor = sharedPreferences.edit();
										editor.putInt("WORDS_LEARNT", wordsLearnt);
										editor.commit();
									} else {
										Log.e(TAG, String.format("Mark word %s for user %s failed.", word, userEmail));
									}
								}
							}
						});
			}
		});
	}

	/**
	 * INVISIBLE keeps the button's layout space, unlike the GONE that onCreateView sets for
	 * anonymous users. After a random word loads, the hidden button takes up space again.
	 */
	private void hideMarkAsKnown() {
		mKnowThis.setVisibility(View.INVISIBLE);
	}

	private void setSpeaker(final String word) {
		mSpeaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The word goes into the fixed audio URL pattern exactly as given, with no
				// encoding.
				String word_audio_url = String.format("https://ssl.gstatic.com/dictionary/static/sounds/oxford/%s--_gb_1.mp3", word);

				try {
					playAudio(word_audio_url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sets the WebView up as a static viewer. The plain WebViewClient keeps navigation inside the
	 * view, and JavaScript, caching, geolocation and form saving are off. The definition HTML
	 * arrives later from DictionaryWorker.
	 */
	private void setWordMeaning(String word) {
		mWordMeaning.setWebViewClient(new WebViewClient());
		WebSettings webSettings = mWordMeaning.getSettings();
		webSettings.setJavaScriptEnabled(false);
		webSettings.setTextSize(WebSettings.TextSize.LARGER);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAppCacheEnabled(false);
		webSettings.setBlockNetworkImage(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setGeolocationEnabled(false);
		webSettings.setNeedInitialFocus(false);
		webSettings.setSaveFormData(false);

		new DictionaryWorker().execute(word);
	}

	/**
	 * Opens a dialog asking for a sentence. OK closes it only when sentenceHasWord accepts the
	 * input; otherwise it shows an error formatted with the word and keeps the dialog open. The
	 * sentence is neither stored nor sent.
	 */
	private void setMakeSentence(final String word) {
		mMakeSentence.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(getActivity());
				dialog.setContentView(R.layout.custom_dialog);
				dialog.setTitle(getString(R.string.make_a_sentence));
				final EditText sentence = (EditText) dialog.findViewById(R.id.sentence);
				final TextView message = (TextView) dialog.findViewById(R.id.message);

				Typer typer = Typer.set(getActivity());

				sentence.setTypeface(typer.getFont("Roboto-Regular.ttf"));
				message.setTypeface(typer.getFont("Roboto-Italic.ttf"));

				Button cancel = (Button) dialog.findViewById(R.id.cancel);
				cancel.setTypeface(typer.getFont("Roboto-Regular.ttf"));
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				Button ok = (Button) dialog.findViewById(R.id.ok);
				ok.setTypeface(typer.getFont("Roboto-Regular.ttf"));
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean passed = sentenceHasWord(sentence.getText().toString(), word);
						if (passed) {
							dialog.dismiss();
						} else {
							message.setText(getString(R.string.invalid_sentence, word));
							message.setVisibility(View.VISIBLE);
						}
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * A case-insensitive substring test: "The cats sat" contains "CAT" once both are upper-cased,
	 * so longer forms containing the word pass. Empty or null input returns false.
	 */
	private boolean sentenceHasWord(String sentence, String word) {
		if (TextUtils.isEmpty(sentence)) {
			return false;
		}
		return sentence.toUpperCase().contains(word.toUpperCase());
	}

	/**
	 * Next keeps the known count and advances the position by one only when mLearnt is true.
	 * Example: position 3 goes out as 4 after a found definition and as 3 after the error text.
	 * The flag is read at click time, so a click before DictionaryWorker finishes uses the earlier
	 * value, initially true.
	 */
	private void setNext() {
		mNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLearnt) {
					mListener.onLearnNext(mWordNumber + 1, mMaxWords, mKnownWords);
				} else {
					mListener.onLearnNext(mWordNumber, mMaxWords, mKnownWords);
				}
			}
		});
	}

	/**
	 * Releases the previous player first, so repeated taps do not leave several players alive,
	 * then creates a new one that starts once asynchronous preparation completes.
	 */
	private void playAudio(String url) throws Exception {
		killMediaPlayer();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setDataSource(url);
		// prepareAsync() returns at once and the player starts when the remote source is ready.
		// Errors from setDataSource propagate to the click handler, which only prints them.
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		mMediaPlayer.prepareAsync();
	}

	/**
	 * Only releases the player. playAudio reassigns the field right after; onDestroy leaves it.
	 */
	private void killMediaPlayer() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public interface OnNextSelectedListener {
		void onLearnNext(int wordNumber, int maxWords, int knownWords);
	}

	public interface WordsLearntListener {
		void updateWordsLearnt(int wordsLearnt);
	}

	/**
	 * Looks up a definition for one word off the main thread. It shows a progress wheel in
	 * onPreExecute, scrapes in doInBackground and dismisses the wheel in onPostExecute.
	 */
	private class DictionaryWorker extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = WheelProgressDialog.show(getActivity(), null, null);
		}

		@Override
		protected Void doInBackground(String... args) {
			setWordDefinition(args[0]);
			return null;
		}

		/**
		 * Tries a "dictionary:" search first, then a "define:" search when no dictionary entry
		 * block is found. When a block is found, it removes the answer container, the first
		 * speaker icon and all expand controls, and puts a slash in front of the phonetic
		 * spelling. It then replaces the page body with just that block, keeping the rest of the
		 * fetched document, including its head. Without a block, a localized error string is
		 * loaded and mLearnt is set false.
		 */
		private void setWordDefinition(String word) {
			try {
				String query = String.format("https://www.google.com/search?q=dictionary:%s", word);
				Document htmlDocument = Jsoup.connect(query).get();
				Element element = htmlDocument.select("div.lr_dct_ent").first();
				if (element == null) {
					query = String.format("https://www.google.com/search?q=define:%s", word);
					htmlDocument = Jsoup.connect(query).get();
					element = htmlDocument.select("div.lr_dct_ent").first();
				}

				String html;
				if (element != null) {
					Elements answerContainer = element.select("div.vk_ans");
					if (!answerContainer.isEmpty()) {
						answerContainer.first().remove();
					}
					Elements speaker = element.select("span.lr_dct_spkr");
					if (!speaker.isEmpty()) {
						speaker.first().remove();
					}
					Elements expandControls = element.select("div.xpdxpnd");
					if (expandControls != null) {
						expandControls.remove();
					}

					Elements phoneticSpelling = element.select("span.lr_dct_ph");
					if (!phoneticSpelling.isEmpty()) {
						Element phoneticElement = phoneticSpelling.first();
						// prependText adds the slash as the first text inside the phonetic
						// element.
						phoneticElement.prependText("/");
					}

					Element body = htmlDocument.body();
					body.empty();
					body.append(element.toString());
					html = htmlDocument.toString();
					mLearnt = true;
				} else {
					html = mWordMeaning.getContext().getString(R.string.test_dictionary_error);
					mLearnt = false;
				}

				// The HTML is built here in the background, but loading it into the WebView is
				// posted to the handler's thread.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// A null base URL means the HTML string is rendered directly, with no page
						// address behind it.
						mWordMeaning.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
					}
				});
			} catch (IOException e) {
				// After an IOException, the WebView and mLearnt keep their previous values.
				// onPostExecute still runs afterwards, which is why both places check isShowing
				// before dismissing.
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}
	}
}
