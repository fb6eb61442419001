package com.dormetia.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormetia.app.data.str
import com.dormetia.app.ui.LocalApp
import com.dormetia.app.ui.t
import org.json.JSONObject

// Pill-shaped badge that opens the ad's video in an external player; shows nothing when the ad has no video.
@Composable
fun VideoBadge(o: JSONObject, modifier: Modifier = Modifier) {
    // Returning before any composition locals are read means no badge is drawn at all.
    val video = str(o, "video"); if (video.isEmpty()) return
    val app = LocalApp.current; val ctx = LocalContext.current
    // Clip comes before background so the translucent fill follows the pill shape; the outer 10dp
    // padding lies outside the tap area, while the inner padding is inside it.
    Box(modifier.padding(10.dp).clip(RoundedCornerShape(50)).background(Color(0xAA060912))
        .clickable {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets the launch work even when ctx is not an Activity.
                ctx.startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(app.api.url(video)), "video/*")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                // Catching this turns a missing video player into a message instead of a crash.
                app.say(app.tr("No video player found"), true)
            }
        }.padding(horizontal = 12.dp, vertical = 6.dp)) {
        Text("▶ " + t("Watch video"), color = Color.White, fontSize = 12.sp,
            fontWeight = FontWeight.Bold)
    }
}
