// Stand-in for the Zego Express video engine's screen-capture permission step (no registry serves the engine):
// startScreenCapture starts this activity, which asks the system for a media projection (the system's "start
// recording or casting?" dialog) and hands the answer to the engine; no screen is captured.
package im.zego.zegoexpress

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

class ScreenCaptureRequestActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val manager = getSystemService(MediaProjectionManager::class.java)
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            ZegoExpressEngine.screenCaptureAnswered(resultCode == RESULT_OK)
            finish()
        }
    }

    companion object {
        const val REQUEST_MEDIA_PROJECTION = 1
    }
}
