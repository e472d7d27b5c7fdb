// Stand-in for the Facebook SDK's CallbackManager: the stand-in widgets report straight to their
// callbacks, so no activity result is ever claimed.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
