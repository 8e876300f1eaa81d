package com.gardatro.midi.pianomidi

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File

object AppActions {
    fun shareFile(context: Context, title: String, path: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("audio/*")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
        context.startActivity(Intent.createChooser(intent, title))
    }

    fun shareApp(context: Context, title: String, msgTitle: String, msgText: String, imagePath: String?) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, msgTitle).putExtra(Intent.EXTRA_TEXT, msgText)
        if (imagePath != null) intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(imagePath)))
        context.startActivity(Intent.createChooser(intent, title))
    }

    fun rateUs(context: Context) {
        goToApp(context, context.packageName)
    }

    fun suggest(context: Context, tips: String) {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, tips))
    }

    fun goToApp(context: Context, msg: String?) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$msg")))
    }
}
