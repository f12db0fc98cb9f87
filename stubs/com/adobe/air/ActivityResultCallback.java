/* Stand-in for the Adobe AIR runtime (the host that loads native extensions), which can't be had here. */
package com.adobe.air;

import android.content.Intent;

public interface ActivityResultCallback {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
