// Stand-in for the Typer font library: loads a Typeface from the app's assets/fonts folder.
package com.elmargomez.typer;

import android.content.Context;
import android.graphics.Typeface;

public class Typer {

    private final Context context;

    private Typer(Context context) {
        this.context = context;
    }

    public static Typer set(Context context) {
        return new Typer(context);
    }

    public Typeface getFont(String name) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
    }
}
