package com.garvivex.sheikhi;

import android.content.Context;

import java.io.File;

/** نموذج Whisper المثبَّت: الملف الذي يضعه ModelDownloader بعد التحقق. */
final class Whisper {
    /** The installed model, beside its .part file in the app's files dir. */
    static File baseFile(Context ctx) { return new File(ctx.getFilesDir(), ModelDownloader.MODEL_NAME); }
}
