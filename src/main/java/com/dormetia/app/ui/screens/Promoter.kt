package com.dormetia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dormetia.app.ui.t
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.dormetia.app.data.str
import com.dormetia.app.ui.localApp
import com.dormetia.app.ui.components.GradientButton
import com.dormetia.app.ui.theme.localT
import org.json.JSONObject
import android.content.Context
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormetia.app.data.objects
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.components.*
import com.dormetia.app.ui.theme.TColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.core.content.FileProvider
import com.dormetia.app.data.Api
import com.dormetia.app.ui.components.money
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.dormetia.app.ui.LocalApp
import com.dormetia.app.ui.components.EmptyState
import com.dormetia.app.ui.components.Glass
import com.dormetia.app.ui.components.rise
import com.dormetia.app.ui.theme.LocalT
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import com.dormetia.app.ui.components.GhostButton
import com.dormetia.app.ui.components.Pill
import com.dormetia.app.ui.components.RemoteImage
import com.dormetia.app.ui.components.num
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.ui.draw.clip
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import com.dormetia.app.ui.components.Field
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import java.io.ByteArrayOutputStream
import androidx.compose.foundation.Image
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.style.TextOverflow

// label of the cancel button
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(t("Cancel"))
}

// label of the report views action
internal val reportViewsLabel: @Composable () -> Unit = {
    Text(t("Report views"))
}

/*
 * Renders the promoter home screen for the signed-in user, greeting them by first name, offering a
 * Find action, and handing loaded data to promoHomeContent.
 */
@Composable
fun PromoHome(go: (String) -> Unit) { val state = localApp.current; val colors = localT.current
  // With no signed-in user the composable returns early and draws nothing.
  val user = state.user ?: return
  val context = LocalContext.current; val scope = rememberCoroutineScope()
  // Survives recomposition, starts empty, and is shared with promoHomeContent.
  val promoViewAd = remember { mutableStateOf<JSONObject?>(null) }
  // Only the first word of the name is shown, so "Amina Otieno" becomes "Amina"; a name without a
  // space is shown whole.
  Screen(t("Promoter"), t("Hello, {n}", "n" to str(user,"name").substringBefore(" ")),
    actions = { GradientButton(t("Find"), onClick = { go("find") }) }) {
    Load(::fetchPromoSummary) { d, reload -> promoHomeContent(state, colors, go, scope, context, promoViewAd, d, reload) } }
}

/*
 * Renders the promoter home from server JSON. promoHomeContent builds the dashboard from the
 * "s" stats object and the "p" object's promotions list, then draws one card per promoted ad.
 * The caller's promoViewAd state holds the ad whose views dialog is open: a card's Report views
 * sets it, and the dialog at the end of the home content reads it and clears it.
 */
@Composable
private fun promoHomeContent(
    state: AppState, c: TColors, onAction: (String) -> Unit,
    scope: CoroutineScope, ctx: Context, promoViewAd: MutableState<JSONObject?>, d: JSONObject,
    onReload: () -> Unit,
) {
    // Holds one tile's label, value, icon and colour; the label is both the translation key and
    // the switch for money formatting in the tile lambda below.
    class PromoStat(val label: String, val value: Double, val icon: ImageVector, val color: Color)

    // getJSONObject throws if "s" is absent, while the fields inside fall back to org.json
    // defaults: optDouble gives NaN and optLong gives 0.
    val s = d.getJSONObject("s")
    HeroBalance(t("Balance"), s.optDouble("wallet"), state.currency, t("Total earned: {m}", "m" to money(s.optLong("earned"), state.currency)), rise(Modifier, delay = 1)) {
        GradientButton(t("Withdraw"), Modifier.weight(1f)) { onAction("wallet") }
        GhostButton(t("Find ads"), Modifier.weight(1f)) { onAction("find") }
    }
    Spacer(Modifier.height(12.dp))

    // Only the tile whose label equals "Total earned" is drawn as money and the rest as counts, so
    // renaming that label also changes its formatting.
    TwoColumns(
        listOf(
            PromoStat("Sales", s.optDouble("sales"), Icons.Filled.Check, c.a2),
            PromoStat("Clicks", s.optDouble("clicks"), Icons.Filled.ThumbUp, c.a1),
            PromoStat("Views", s.optDouble("views"), Icons.Filled.Face, c.gold),
            PromoStat("Total earned", s.optDouble("earned"), Icons.Filled.Star, c.ok),
        ),
        2,
    ) { k, m -> KpiTile(t(k.label), k.value, k.icon, k.color, m, abbreviate = k.label == "Total earned", currency = state.currency) }
    Spacer(Modifier.height(12.dp))

    ConversionCard(s.optDouble("conversion"), t("Conversion"), t("Businesses prefer promoters with high conversion"), rise(Modifier, delay = 6))
    Spacer(Modifier.height(12.dp))

    // The legend pairs Clicks with c.a1 and Sales with c.a3, matching the colours passed to
    // ActivityChart, so a colour change must be made in both places.
    Panel(t("Last 14 days"), rise(Modifier, delay = 7), { Legend(t("Clicks") to c.a1, t("Sales") to c.a3) }) {
        Spacer(Modifier.height(8.dp))
        ActivityChart(objects(s.optJSONArray("daily")), "clicks", "sales", c.a1, c.a3)
    }
    Spacer(Modifier.height(12.dp))

    Banner(t("Tip: post only 1–2 ads a day. People mute statuses full of ads."), c.a1, rise(Modifier, delay = 9))

    SectionTitle(t("Promoting"), rise(Modifier, delay = 10))
    // A missing "p" throws here, while a missing "promotions" array goes through optJSONArray and
    // arrives as null.
    val promos = objects(d.getJSONObject("p").optJSONArray("promotions"))
    // On an empty list the placeholder is shown and the loop below draws nothing.
    if (promos.isEmpty()) EmptyState(t("You haven't picked an ad yet."))
    promos.forEachIndexed { i, ad ->
        // cards animate in after the header sections above
        Glass(rise(Modifier.fillMaxWidth().padding(bottom = 14.dp), delay = i + 11), pad = 0.dp) {
            Box {
                // An empty image string becomes null, so RemoteImage gets no address rather than a
                // blank one.
                RemoteImage(state.api, str(ad, "image").ifEmpty { null }, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                Row(Modifier.align(Alignment.BottomStart).padding(12.dp)) {
                    Pill("💸 " + t("You earn {c}", "c" to commissionText(ad)), c.ok)
                }
                VideoBadge(ad, Modifier.align(Alignment.TopEnd))
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AdDetails(ad)
                // Only kind "views" switches to view terms and view stats; any other kind,
                // including a missing one (optString gives ""), is shown as a sales ad.
                val viewsAd = ad.optString("kind") == "views"
                if (viewsAd) {
                    ViewTerms(ad)
                    // The ended banner shows only when "ended" is exactly 1.
                    if (ad.optInt("ended") == 1) Banner(t("This ad has ended"), c.bad)
                }
                CodeLine(str(ad, "code"))
                if (viewsAd) {
                    // View ads total views_earned while sales ads total earned; an ad with 120
                    // views, 30 waiting and 500 views_earned reads "120 views · 30 waiting · "
                    // followed by the formatted 500.
                    Text(t("{v} views · {w} waiting", "v" to num(ad.optLong("views")), "w" to num(ad.optLong("views_pending"))) + " · " + money(ad.optLong("views_earned"), state.currency), color = c.muted, fontSize = 12.sp)
                } else {
                    Text(t("{c} clicks · {s} sales · {v} views", "c" to num(ad.optLong("clicks")), "s" to num(ad.optLong("sales")), "v" to num(ad.optLong("views"))) + " · " + money(ad.optLong("earned"), state.currency), color = c.muted, fontSize = 12.sp)
                }
                Spacer(Modifier.height(6.dp))
                GradientButton(t("Post to WhatsApp Status"), Modifier.fillMaxWidth()) { scope.launch { shareHomeCaption(ctx, state, ad) } }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    GhostButton(t("Copy"), Modifier.weight(1f)) { copyPromoCaption(ctx, ad, state) }
                    // Passing promoViewAd lets this card's button open the dialog read further
                    // down, outside the loop.
                    GhostButton(t("Report views"), Modifier.weight(1f)) { promoViewAd.value = ad }
                }
            }
        }
    }
    // The dialog stays open while promoViewAd holds an ad; dismissing just clears it, while
    // a sent report also reloads the home.
    promoViewAd.value?.let { ad ->
        ViewsDialog(ad, onDismiss = { promoViewAd.value = null }, onSubmit = { promoViewAd.value = null; onReload() })
    }
}

/**
 * Builds the share caption from promo JSON fields. Promos whose kind is "views" get the title, a
 * description cut to 160 characters and the link. All other promos get the title and price, an
 * optional discount line, an order line with the link, and the promo code. The labels are Swahili
 * when lang is "sw" and English otherwise.
 */
internal fun caption(p: JSONObject, currency: String, lang: String): String {
    if (p.optString("kind") == "views") {
        return buildString {
            append("🔥 ").append(str(p, "title")).append('\n')
            if (str(p, "description").isNotEmpty()) append(str(p, "description").take(160)).append('\n')
            append("👉 ").append(str(p, "link"))
        }
    }
    val order = if (lang == "sw") "Agiza hapa 👉" else "Order here 👉"
    val mention = if (lang == "sw") "Taja code:" else "Mention code:"
    return buildString {
        append("🔥 ").append(str(p, "title"))
        // The price is left out when it is zero, negative or missing, because optLong returns 0
        // for an absent key. For example, price 1500 gives "🔥 Title — " followed by money(1500,
        // currency).
        if (p.optLong("price") > 0) append(" — ").append(money(p.optLong("price"), currency))
        append('\n')
        if (str(p, "discount_text").isNotEmpty()) append("🎁 ").append(str(p, "discount_text")).append('\n')
        append(order).append(' ').append(str(p, "link")).append('\n')
        append(mention).append(' ').append(str(p, "code"))
    }
}

/**
 * Returns a file in the cache's "shared" folder, creating the folder on demand. It returns null
 * when the name resolves to any other directory, for example a code containing "../".
 */
private fun sharedFile(context: Context, name: String): File? {
    val dir = File(context.cacheDir, "shared").apply { mkdirs() }
    return File(dir, name).takeIf { it.canonicalFile.parentFile == dir.canonicalFile }
}

private fun copy(context: Context, text: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("DormetiaUlipwe", text))
}

/**
 * Copies the caption and shares it with the promo's video or image. WhatsApp is tried first,
 * then WhatsApp Business, then a chooser.
 */
internal suspend fun shareToWhatsApp(context: Context, api: Api, p: JSONObject, text: String) {
    // This plain-text intent is what gets sent when no media is ready; later steps change its type
    // and attach a stream only once a file exists.
    val send = Intent(Intent.ACTION_SEND).apply {
        putExtra(Intent.EXTRA_TEXT, text)
        type = "text/plain"
    }
    val image = str(p, "image")
    val video = str(p, "video")
    // A video is downloaded into the shared cache folder unless a non-empty copy is already there.
    val mediaFile = if (video.isNotEmpty()) {
        // The name combines the promo code with the video URL's extension, so each promo keeps a
        // single cached video.
        sharedFile(context, "dormetia-${str(p, "code")}${video.substring(video.lastIndexOf('.'))}")
            ?.takeIf { it.exists() && it.length() > 0 || api.download(video, it) }
    } else null

    if (mediaFile != null) {
        // The grant flag lets the receiving app read this content URI.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", mediaFile)
        send.type = if (video.endsWith(".webm")) "video/webm" else "video/mp4"
        send.putExtra(Intent.EXTRA_STREAM, uri)
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } else if (image.isNotEmpty()) {
        // The image is fetched only when there is no usable video, and it overwrites any earlier
        // file of the same name.
        val bytes = api.bytes(image)
        if (bytes != null) {
            val file = withContext(Dispatchers.IO) {
                sharedFile(context, "dormetia-${str(p, "code")}.jpg")?.apply { writeBytes(bytes) }
            }
            if (file != null) {
                val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
                send.type = "image/jpeg"
                send.putExtra(Intent.EXTRA_STREAM, uri)
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    copy(context, text)
    // Points WhatsApp at the Status broadcast.
    send.putExtra("jid", "status@broadcast")

    val packages = listOf("com.whatsapp", "com.whatsapp.w4b")
    for (pkg in packages) {
        try {
            // Each attempt copies the intent, so setPackage never changes the shared one. The
            // first app that starts ends the function.
            context.startActivity(Intent(send).setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        } catch (_: ActivityNotFoundException) {
            // Try the next installed WhatsApp app.
        }
    }
    // Reached only when neither package could start. FLAG_ACTIVITY_NEW_TASK lets the launch work
    // from a non-Activity context.
    context.startActivity(Intent.createChooser(send, "DormetiaUlipwe").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/*
 * Renders a market of promotable campaigns and lets the user join one. fetchCampaigns supplies a
 * JSON object whose "campaigns" array becomes one card per entry, each drawn by promoCard; joining
 * reloads the list and the card's My ads button hands "home" to the caller's go callback.
 */
// Lists the campaigns available to promote, one glass card per campaign.
@Composable
fun PromoMarket(go: (String) -> Unit) {
    val state = LocalApp.current
    val colors = LocalT.current
    val context = LocalContext.current
    // The scope is tied to this composition, so join requests launched from button clicks belong
    // to the screen rather than to any single card.
    val scope = rememberCoroutineScope()
    Screen(t("Find"), t("Available ads")) {
        // Remembering the loader hands Load the same lambda instance on every recomposition
        // instead of a fresh one each time.
        val loader = remember<suspend (Api) -> JSONObject> { { fetchCampaigns(it) } }
        Load(loader) { d, reload ->
            val list = objects(d.optJSONArray("campaigns"))
            // An empty list shows the placeholder, and the forEachIndexed below then draws
            // nothing.
            if (list.isEmpty()) EmptyState(t("No ads right now."))
            list.forEachIndexed { i, c ->
                Glass(Modifier.fillMaxWidth().padding(bottom = 14.dp).rise(i + 1), 0.dp) {
                    promoCard(state, c, colors, scope, context, reload, go)
                }
            }
        }
    }
}

/*
 * Draws one ad card inside a column: a 16:9 image with a commission pill and a video badge laid
 * over it, then the ad's details, text that depends on the ad's kind, and action buttons. Whether
 * the ad JSON already holds a non-empty "my_code" decides the actions: sharing and copying with
 * that code, or a single button to start promoting.
 */
@Composable
fun ColumnScope.promoCard(state: AppState, ad: JSONObject, colors: TColors, scope: CoroutineScope, context: Context, onPromote: () -> Unit, onNavigate: (String) -> Unit) {
    Box {
        // An empty "image" string is turned into null before it reaches RemoteImage.
        RemoteImage(state.api, str(ad, "image").ifEmpty { null }, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        Row(Modifier.align(Alignment.BottomStart).padding(12.dp)) {
            Pill("💸 ${commissionText(ad)}", colors.ok)
        }
        VideoBadge(ad, Modifier.align(Alignment.TopEnd))
    }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AdDetails(ad)
        // Only kind "views" shows view terms. Any other kind, including a missing one (optString
        // then gives an empty string), falls through to the sales count.
        if (ad.optString("kind") == "views") {
            Text(t("No sales needed: post it on your status and report your views."), color = colors.muted, fontSize = 12.sp)
            ViewTerms(ad)
        } else {
            // optLong gives 0 when "sales" is absent, so the line still renders.
            Text(t("{s} sales so far", "s" to num(ad.optLong("sales"))), color = colors.muted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(4.dp))

        if (str(ad, "my_code").isNotEmpty()) {
            // A copy of the ad carrying the promoter's own code and share link.
            val done = JSONObject(ad.toString()).put("code", str(ad, "my_code")).put("link", "${state.api.prefs.server}/p/${str(ad, "my_code")}")
            CodeLine(str(done, "code"))
            // Sharing and copying both use the extended copy, so they see the code and link.
            GradientButton(t("Post to WhatsApp Status"), Modifier.fillMaxWidth(), onClick = { launchPromoOpen(scope, context, state, done) })
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GhostButton(t("Copy"), Modifier.weight(1f), onClick = { copyPromoCaption(context, done, state) })
                GhostButton(t("My ads"), Modifier.weight(1f), onClick = { onNavigate("home") })
            }
        } else {
            // With no code yet, launchPromoShare gets the original ad along with onPromote.
            GradientButton(t("Promote this ad"), Modifier.fillMaxWidth(), onClick = { launchPromoShare(scope, state, ad, onPromote) })
        }
    }
}

// Pill-shaped badge that opens the ad's video in an external player; shows nothing when the ad has no video.
@Composable
private fun VideoBadge(o: JSONObject, modifier: Modifier = Modifier) {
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

/*
 * Shows a dialog for reporting the views of an offer, in which the user types the number of views
 * and picks a screenshot before submitting. loadProofPreview keeps the picked image in remembered
 * state as a data URL, next to a Bitmap preview. viewsDialogContent and viewsDialogSubmit get those
 * state holders themselves rather than their values.
 */
@Composable
fun ViewsDialog(offer: JSONObject, onDismiss: () -> Unit, onSubmit: () -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val colors = LocalT.current
    val viewsState = remember { mutableStateOf("") }
    val imageState = remember { mutableStateOf<String?>(null) }
    val previewState = remember { mutableStateOf<Bitmap?>(null) }
    val submittingState = remember { mutableStateOf(false) }
    // Reading through the delegate makes the button label recompose whenever submittingState
    // changes.
    val submitting by submittingState
    // A views offer carries its own rate and minimum; otherwise the configured rate applies.
    val viewsOffer = offer.optString("kind") == "views"
    // optLong gives 0 for a missing key, so a views offer without view_rate shows a rate of 0
    // rather than the configured one.
    val rate = if (viewsOffer) offer.optLong("view_rate") else app.cfg.optLong("viewPayPer100")
    // Offers of any other kind impose no minimum.
    val minViews = if (viewsOffer) offer.optLong("view_min") else 0L
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch { loadProofPreview(context, uri, imageState, previewState) }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                viewsDialogSubmit(app, scope, submittingState, imageState, offer, onSubmit, viewsState)
            }) {
                Text(if (submitting) t("Sending...") else t("Submit"), fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelButtonLabel) },
        title = reportViewsLabel,
        text = {
            viewsDialogContent(colors, rate, viewsOffer, minViews, app, offer, viewsState, picker, previewState)
        }
    )
}

/*
 * Builds the dialog in which a promoter reports how many views their status got, and handles its
 * submission. The content composable reads and writes state objects owned by the caller: the
 * digits-only view count, the picked screenshot bitmap and the image picker launcher. It shows an
 * estimated payout from the reward, minimum and cap settings. The submit function checks that a
 * screenshot proof exists and blocks repeat submissions before handing the work to
 * reportViews in a coroutine.
 */
@Composable
private fun viewsDialogContent(
    colors: TColors,
    reward: Long,
    capViews: Boolean,
    minViews: Long,
    appState: AppState,
    json: JSONObject,
    viewsInput: MutableState<String>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    screenshot: MutableState<Bitmap?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(t("After 24 hours, check how many people viewed your status and take a screenshot."), color = colors.muted, fontSize = 13.sp)
        // The earnings explanation appears only when a positive reward per 100 views is
        // configured; the minimum-views sentence is appended only when minViews is above zero.
        if (reward > 0) {
            Text(t("You earn {m} for every 100 views once the admin accepts your report.", "m" to money(reward, appState.currency)) + if (minViews > 0) " " + t("Your views must reach at least {n}.", "n" to num(minViews)) else "", color = colors.text, fontSize = 13.sp)
        }
        // Stripping non-digits means the parse below sees only digits; an empty field or a digit
        // string too long for a Long gives null and becomes 0.
        Field(viewsInput.value, { v -> viewsInput.value = v.filter { it.isDigit() } }, t("Number of views"), keyboard = KeyboardType.Number)
        val views = viewsInput.value.toLongOrNull() ?: 0L
        // A zero count, whether the field is empty or "0", hides the estimate entirely.
        if (reward > 0 && views > 0) {
            // Payout is zero below the minimum views and capped at view_max when capping applies.
            val est = (views / 100) * reward
            // Integer division drops partial hundreds: 250 views at reward 50 gives 2 × 50 = 100;
            // with capping and view_max 80 it shows 80; with minViews 300 it shows 0.
            val payout = if (views >= minViews) (if (capViews && json.optLong("view_max") > 0) minOf(est, json.optLong("view_max")) else est) else 0L
            Text(t("Expected payout: {m}", "m" to money(payout, appState.currency)), color = colors.ok, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Box(Modifier.fillMaxWidth().height(130.dp).clip(RoundedCornerShape(14.dp)), contentAlignment = Alignment.TopStart) {
            // The picked screenshot fills the box behind the button, cropped to the 130 dp height.
            screenshot.value?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().height(130.dp), contentScale = ContentScale.Crop) }
            // Only images can be picked; the result returns through the launcher the caller passed
            // in.
            GhostButton(if (screenshot.value != null) t("Change screenshot") else t("Screenshot (proof)"), Modifier.align(Alignment.Center)) { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
        }
    }
}

private fun viewsDialogSubmit(appState: AppState, scope: CoroutineScope, submitting: MutableState<Boolean>, proof: MutableState<String?>, json: JSONObject, onDone: () -> Unit, views: MutableState<String>) {
    // Ignores repeat taps while a submission is already running.
    if (submitting.value) return
    // The check is on the proof, not on the screenshot bitmap, so a picked image with no
    // proof still shows this error.
    if (proof.value == null) { appState.say(appState.tr("Upload a screenshot of your status views"), true); return }
    // Set before launching so a second tap arriving before the coroutine starts returns at the
    // guard above.
    submitting.value = true
    scope.launch { reportViews(appState, json, onDone, views, proof, submitting) }
}

/*
 * Renders a promotion's details and terms, and starts the actions a user can take on it.
 * Promotions arrive as JSONObject values, and every piece of a detail row or term is optional. The
 * action helpers launch the open and share tasks in a scope the caller supplies. Copying a caption
 * uses the state's currency and language, then announces the copy through state.say. Both
 * composables read AppState and theme colours from LocalApp and LocalT, so they must run inside
 * those providers.
 */
/**
 * The launched job is not returned, so callers cannot cancel or await it; its lifetime is that of
 * scope.
 */
private fun launchPromoOpen(
    scope: CoroutineScope,
    context: Context,
    state: AppState,
    promo: JSONObject,
) {
    scope.launch {
        shareMarketCaption(context, state, promo)
    }
}

private fun copyPromoCaption(
    context: Context,
    promo: JSONObject,
    state: AppState,
) {
    copy(context, caption(promo, state.currency, state.lang))
    // The confirmation is shown after copy returns, on the calling thread, with no coroutine
    // involved.
    state.say(state.tr("Copied"))
}

private fun launchPromoShare(
    scope: CoroutineScope,
    state: AppState,
    promo: JSONObject,
    onComplete: () -> Unit,
) {
    // onComplete is handed to joinCampaign and is not invoked here.
    scope.launch {
        joinCampaign(state, promo, onComplete)
    }
}

/** Shows the promotion's terms as pills; shows nothing when no term applies. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ViewTerms(p: JSONObject) {
    val state = LocalApp.current
    val colors = LocalT.current
    val terms = buildList {
        // optLong returns 0 for a missing or non-numeric key, so each term appears only for a
        // positive value.
        if (p.optLong("view_min") > 0) add(t("From {n} views", "n" to num(p.optLong("view_min"))))
        if (p.optLong("view_max") > 0) add(
            t(
                "Up to {m} per report",
                "m" to money(p.optLong("view_max"), state.currency),
            )
        )
        if (p.optLong("budget") > 0) add(
            t(
                "{m} budget left",
                "m" to money(
                    maxOf(
                        0L,
                        p.optLong("budget") - p.optLong("spent")
                    ), state.currency
                ),
            )
        )
        if (str(p, "ends_at").isNotEmpty()) add(t("Ends {d}", "d" to str(p, "ends_at")))
    }
    // Returning early keeps an empty FlowRow out of the layout.
    if (terms.isEmpty()) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        terms.forEach { Pill(it, colors.gold) }
    }
}

/**
 * Shows the business line, title, an optional price and discount pill, and a description that
 * collapses to three lines.
 */
@Composable
private fun AdDetails(p: JSONObject) {
    val state = LocalApp.current
    // Both flags are remembered per call site, so they reset when this composable leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    var hasOverflow by remember { mutableStateOf(false) }
    Text(
        str(p, "business_name") + if (str(p, "location").isNotEmpty()) "  ·  📍 ${
            str(
                p,
                "location"
            )
        }" else "", color = LocalT.current.muted, fontSize = 12.sp
    )
    Text(
        str(p, "title"),
        style = MaterialTheme.typography.titleMedium,
        color = LocalT.current.text
    )
    if (p.optLong("price") > 0) Text(
        money(p.optLong("price"), state.currency),
        color = LocalT.current.text,
        fontSize = 18.sp,
        fontWeight = FontWeight.ExtraBold
    )
    if (str(p, "discount_text").isNotEmpty()) Pill(
        "🎁 ${str(p, "discount_text")}",
        LocalT.current.gold
    )
    if (str(p, "description").isNotEmpty()) {
        Text(
            str(p, "description"),
            color = LocalT.current.muted,
            fontSize = 13.sp,
            maxLines = if (expanded) Int.MAX_VALUE else 3,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 19.sp,
            onTextLayout = { if (!expanded) hasOverflow = it.hasVisualOverflow },
        )
        // The toggle appears only for truncated text, or to collapse text that is already
        // expanded.
        if (hasOverflow || expanded) {
            Text(
                if (expanded) t("Show less") else t("Read more"),
                modifier = Modifier.clickable { expanded = !expanded },
                color = LocalT.current.a1,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
