/*
 * Renders the business owner's dashboard from a single JSON object fetched from "/business". The
 * response drives everything in order: approval and balance warnings, the wallet hero with top-up
 * and new-ad actions, a two-column KPI grid, a conversion figure, a 14-day activity chart and up
 * to five top promoters. Navigation goes out only through the go callback, using route names such
 * as "confirm", "wallet" and "ads".
 */
package com.dormetia.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dormetia.app.data.objects
import com.dormetia.app.data.str
import com.dormetia.app.ui.LocalApp
import com.dormetia.app.ui.t
import com.dormetia.app.ui.theme.LocalT
import com.dormetia.app.ui.components.ActivityChart
import com.dormetia.app.ui.components.Banner
import com.dormetia.app.ui.components.ConversionCard
import com.dormetia.app.ui.components.GhostButton
import com.dormetia.app.ui.components.GradientButton
import com.dormetia.app.ui.components.HeroBalance
import com.dormetia.app.ui.components.KpiTile
import com.dormetia.app.ui.components.LeaderRow
import com.dormetia.app.ui.components.Panel
import com.dormetia.app.ui.components.TwoColumns
import com.dormetia.app.ui.components.money
import com.dormetia.app.ui.components.num
import com.dormetia.app.ui.components.rise
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.sp
import com.dormetia.app.ui.theme.localT
import kotlin.Pair
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.dormetia.app.ui.localApp
import com.dormetia.app.ui.components.EmptyState
import com.dormetia.app.ui.components.Glass
import org.json.JSONObject
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.dormetia.app.ui.AppState
import com.dormetia.app.ui.components.Pill
import com.dormetia.app.ui.components.RemoteImage
import com.dormetia.app.ui.theme.TColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dormetia.app.data.VideoInfo
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import com.dormetia.app.ui.Segmented
import com.dormetia.app.ui.components.Field
import androidx.compose.runtime.key
import com.dormetia.app.data.Api
import com.dormetia.app.ui.components.SectionTitle
import com.dormetia.app.ui.components.CodeChip

@Composable fun BizHome(go: (String) -> Unit) {
    val app = LocalApp.current; val colors = LocalT.current
    // With no signed-in user the composable returns before drawing anything.
    val u = app.user ?: return
    // The greeting prefers the business name and falls back to the personal name when that field
    // is empty.
    Screen(t("Business"), t("Hello, {n}", "n" to (str(u, "business_name").ifEmpty { str(u, "name") })), {
        GradientButton(t("Confirm")) { go("confirm") }
    }) {
        // Everything below is drawn only after the fetch delivers the object d.
        Load(::fetchBizSummary) { d, _ ->
            // One KPI tile: label, value, icon, accent colour and whether the value is money
            class StatItem(val label: String, val value: Double, val icon: ImageVector, val color: Color, val highlighted: Boolean)
            if (str(d, "status") == "pending") Banner(t("Your account is waiting for admin approval."), modifier = Modifier.padding(bottom = 10.dp).rise(1))
            // optLong yields 0 for a missing "wallet" key, so an absent balance also shows this
            // banner; tapping it opens the wallet route.
            if (d.optLong("wallet") <= 0) Banner(t("No balance: promoters can't see your ads until you top up."), modifier = Modifier.padding(bottom = 10.dp).rise(1)) { go("wallet") }
            HeroBalance(t("Balance"), d.optDouble("wallet"), app.currency, t("Used to pay promoters their commission"), Modifier.rise(1)) {
                GradientButton(t("Top up"), Modifier.weight(1f)) { go("wallet") }
                GhostButton(t("New ad"), Modifier.weight(1f)) { go("ads") }
            }
            Spacer(Modifier.height(12.dp))
            // KPI grid
            TwoColumns(listOf(
                StatItem("Sales", d.optDouble("sales"), Icons.Filled.Check, colors.ok, false),
                StatItem("Revenue", d.optDouble("revenue"), Icons.Filled.ShoppingCart, colors.a2, true),
                StatItem("Commission cost", d.optDouble("cost"), Icons.Filled.Send, colors.a3, true),
                StatItem("Clicks", d.optDouble("clicks"), Icons.Filled.ThumbUp, colors.a1, false)), 2) { it, m ->
                KpiTile(t(it.label), it.value, it.icon, it.color, m, it.highlighted, app.currency)
            }
            Spacer(Modifier.height(12.dp))
            // Conversion is sales as a percentage of clicks, e.g. 8 sales over 200 clicks gives
            // 4.0. Zero clicks gives 0.0 instead of dividing by zero.
            ConversionCard(d.optDouble("clicks").let { c -> if (c > 0) d.optDouble("sales") / c * 100 else 0.0 }, t("Conversion"), t("of clicks became sales"), Modifier.rise(6))
            Spacer(Modifier.height(12.dp))
            // The chart reads the "clicks" and "sales" fields of each daily entry, coloured a1 and
            // a2 to match the legend.
            Panel(t("Last 14 days"), Modifier.rise(7), { Legend(t("Clicks") to colors.a1, t("Sales") to colors.a2) }) { Spacer(Modifier.height(8.dp)); ActivityChart(d.optJSONArray("daily").objects(), "clicks", "sales", colors.a1, colors.a2) }
            Spacer(Modifier.height(12.dp))
            val top = d.optJSONArray("top").objects()
            Panel(t("Top promoters"), Modifier.rise(8)) {
                // The placeholder shows only when the list is empty, in which case no rows follow.
                if (top.isEmpty()) Text(t("None yet"), color = colors.muted, modifier = Modifier.padding(vertical = 16.dp))
                // Only the first five promoters are shown, ranked from 1. The last flag marks the
                // final visible row: with 7 promoters minOf(7,5)-1 is 4, and with 3 promoters it
                // is 2.
                top.take(5).forEachIndexed { i, p -> LeaderRow(i + 1, str(p, "name"), str(p, "code"), str(p, "title"), money(p.optLong("revenue"), app.currency), "${num(p.optLong("sales"))} ${t("Sales").lowercase()}", i == minOf(top.size, 5) - 1) }
            }
        }
    }
}

/*
 * Draws a horizontal legend in which each name/colour pair becomes a short rounded colour bar
 * followed by its label in muted text. Entries sit 12 dp apart and are aligned to the top, and
 * each bar is centred vertically against its own label.
 */
@Composable
fun Legend(vararg items: Pair<String, Color>) {
    val t = localT.current
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Entries are drawn in argument order; with no items the outer Row is empty.
        items.forEach { (name, c) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Clipping a 12 by 3 dp box to CircleShape fully rounds its short ends, giving a
                // pill-shaped swatch.
                Box(Modifier.size(width = 12.dp, height = 3.dp).clip(CircleShape).background(c))
                Spacer(Modifier.width(6.dp))
                Text(name, color = t.muted, fontSize = 12.sp)
            }
        }
    }
}

/*
 * Shows the campaigns fetched from the app's API as cards and opens an editor for a new or chosen
 * campaign. Load runs the fetch and passes the content both the result and a reload function. The
 * cards, the add button and the editor talk to each other only through the shared selected state,
 * and after a save the stored reload fetches the list again.
 */
/**
 * “My ads” — the user's own campaigns, one card each. A `+` button opens the
 * campaign editor.
 */
@Composable
fun BizAds() {
    val app = localApp.current; val t = localT.current; val scope = rememberCoroutineScope()
    // Null keeps the editor closed; any non-null object opens it.
    val selectedState = remember { mutableStateOf<JSONObject?>(null) }
    var selected by selectedState
    // Starts as a no-op and is replaced by Load's reload function, so the onSaved callback outside
    // the Load block can still trigger a refetch.
    var reload by remember { mutableStateOf<() -> Unit>({}) }

    Screen(t("Ads"), t("My ads"),
        actions = {
            Box(Modifier.size(48.dp).clip(CircleShape).background(t.grad).padding(0.dp),
                contentAlignment = Alignment.Center) {
                // An empty object marks a new campaign, not an edit.
                IconButton(onClick = { selected = JSONObject() }) {
                    Icon(Icons.Filled.Add, t("New ad"), tint = t.onGrad)
                }
            }
        }) {
        Load(::fetchBizCampaigns) { d, reloadAds ->
            reload = reloadAds
            // A missing campaigns array is handed to objects as null.
            val camps = objects(d.optJSONArray("campaigns"))
            // With no campaigns, only the empty state shows, because the loop below draws nothing.
            if (camps.isEmpty()) EmptyState(t("No ads yet. Tap + to create one."))
            camps.forEachIndexed { i, c ->
                Glass(Modifier.fillMaxWidth().padding(bottom = 14.dp).rise(i + 1), 0.dp) {
                    // Cards get reloadAds directly, and their last callback opens the editor on
                    // that campaign.
                    bizAdsGlassContent(app, c, t, scope, reloadAds, selectedState)
                }
            }
        }
    }

    // Campaign editor: an empty JSONObject creates a new campaign, an existing one edits it.
    selected?.let { c ->
        CampaignEditor(c, onDismiss = { selected = null }, onSave = { selected = null; reload() })
    }
}

/*
 * Renders a business's ad cards and the actions on them, reading every field from the raw ad JSON
 * through str and optLong. bizAdsGlassContent lays out one card: an image with pills, the title,
 * the price, the counters and two buttons. Edit does not change the ad itself; it writes an
 * ad into the caller's shared pending state. Pause/Resume builds an update body,
 * sends it through state.api in the caller's coroutine scope, then calls
 * onUpdated, or shows the server's message if it is refused.
 */
// =====================================================================
//  BUSINESS SCREEN: UI primitives + small helpers
// =====================================================================

// Content of one business ad card: image with commission/status pills, title, price, stats and actions.
@Composable
private fun ColumnScope.bizAdsGlassContent(
    state: AppState,
    item: JSONObject,
    colors: TColors,
    scope: CoroutineScope,
    onUpdated: () -> Unit,
    pending: MutableState<JSONObject?>
) {
    Box {
        // An empty or missing "image" value becomes null, so RemoteImage receives null instead of
        // an empty string; the 16:9 box keeps its size either way.
        RemoteImage(state.api, str(item, "image").ifEmpty { null }, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        Row(
            Modifier.align(Alignment.BottomStart).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Pill("💸 " + commissionText(item), colors.ok)
            // Active ads show only the commission pill, while any other status string adds a
            // StatusPill next to it.
            if (str(item, "status") != "active") {
                StatusPill(str(item, "status"))
            }
        }
    }
    Column(Modifier.padding(16.dp)) {
        Text(str(item, "title"), color = colors.text, style = MaterialTheme.typography.titleMedium)
        // optLong yields 0 for a missing key, so the price line is left out when the price is
        // absent or zero.
        if (item.optLong("price") > 0L) {
            Text(
                money(item.optLong("price"), state.currency),
                color = colors.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
        // Missing counters read as 0, so a new ad shows its promoter, click and sales counts as
        // zero.
        Text(
            t(
                "{p} promoters · {c} clicks · {s} sales",
                "p" to num(item.optLong("promoters")),
                "c" to num(item.optLong("clicks")),
                "s" to num(item.optLong("sales"))
            ),
            modifier = Modifier.padding(top = 4.dp),
            color = colors.muted,
            fontSize = 12.sp
        )
        Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GhostButton(t("Edit"), Modifier.weight(1f), onClick = { editCampaign(item, pending) })
            // The label comes from the same status check that patchCampaignStatus uses to build its
            // request body.
            GhostButton(
                if (str(item, "status") == "active") t("Pause") else t("Resume"),
                Modifier.weight(1f),
                onClick = { toggleCampaignStatus(scope, state, item, onUpdated) }
            )
        }
    }
}

/*
 * Shows a full-width dialog for creating or editing a campaign stored as a JSONObject.
 * CampaignEditor seeds one Compose state holder per field from the campaign and registers two
 * media pickers. Picker results are handled in coroutines on the composable's scope, which write
 * back into those holders. All state then goes to campaignEditorContent for layout and saving.
 */
/**
 * Opens the editor on the campaign by making it the selected one.
 */
private fun editCampaign(campaign: JSONObject, state: MutableState<JSONObject?>) {
    state.value = campaign
}

/**
 * Starts patchCampaignStatus on the given scope and returns at once; onDone is handed through, so
 * when it runs is up to patchCampaignStatus.
 */
private fun toggleCampaignStatus(scope: CoroutineScope, state: AppState, campaign: JSONObject, onDone: () -> Unit) {
    scope.launch { patchCampaignStatus(state, campaign, onDone) }
}

@Composable
private fun CampaignEditor(
    campaign: JSONObject,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
) {
    val app = LocalApp.current
    val t = LocalT.current
    // A campaign without an id has not been saved yet
    val isNew = !campaign.has("id")
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val title = remember { mutableStateOf(campaign.str("title")) }
    val description = remember { mutableStateOf(campaign.str("description")) }
    // A missing price gives an empty field rather than "0", while a stored price of 0 shows as
    // "0".
    val price = remember { mutableStateOf(if (campaign.has("price")) campaign.optLong("price").toString() else "") }
    // Absent keys fall back to a percent commission of 10.
    val commissionType = remember { mutableStateOf(campaign.optString("commission_type", "percent")) }
    val commissionValue = remember { mutableStateOf(campaign.optInt("commission_value", 10).toString()) }
    val discountText = remember { mutableStateOf(campaign.str("discount_text")) }
    val imageUrl = remember { mutableStateOf<String?>(null) }
    val thumbnail = remember { mutableStateOf<Bitmap?>(null) }
    val isBusy = remember { mutableStateOf(false) }
    val videoUri = remember { mutableStateOf<Uri?>(null) }
    val videoInfo = remember { mutableStateOf<VideoInfo?>(null) }
    val uploaded = remember { mutableStateOf<String?>(null) }
    val removeVideo = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }

    // True once a local video is picked; otherwise the campaign's stored video counts only while
    // it is not marked for removal.
    val hasVideo = videoUri.value != null || (campaign.str("video").isNotEmpty() && !removeVideo.value)

    // Keyed on campaign so the callback is rebuilt when another campaign is shown; a null uri
    // means the picker was cancelled and nothing happens.
    val onVideoPicked = remember(scope, app, context, campaign) {
        { uri: Uri? ->
            if (uri != null) {
                // The state holders are passed in so pickVideo can write its results back
                // into the editor.
                scope.launch { pickVideo(app, context, uri, campaign, videoUri, videoInfo, uploaded, removeVideo, imageUrl, thumbnail) }
            }
        }
    }
    val videoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
        onVideoPicked,
    )

    val onImagePicked = remember(scope, app, context) {
        { uri: Uri? ->
            if (uri != null) scope.launch { pickCampaignImage(app, context, uri, imageUrl, thumbnail) }
        }
    }
    val imageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
        onImagePicked,
    )

    // Turning off the platform default width lets the content set the dialog's width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        campaignEditorContent(t, isNew, app, campaign, imageLauncher, thumbnail, hasVideo, videoInfo, videoLauncher, videoUri, uploaded, removeVideo, title, description, price, commissionType, commissionValue, discountText, onDismiss, scope, context, onSave, status, isBusy, imageUrl)
    }
}

/*
 * Draws the campaign editor from state holders the caller owns: each field shows a MutableState
 * value and writes its edits back to that state, so the caller keeps all data across
 * recompositions. The image and video buttons only launch the system media pickers; the caller's
 * launchers handle what is picked. Remove video hands the ad and its video states to
 * removeVideo. Save hands every state to saveCampaign, which runs on the given coroutine scope.
 */
// Content of the campaign editor: image, optional video, product fields, commission and actions.

@Composable
private fun campaignEditorContent(
    colors: TColors, isNew: Boolean, state: AppState, ad: JSONObject,
    imageLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    imageState: MutableState<Bitmap?>, hasVideo: Boolean,
    videoState: MutableState<VideoInfo?>,
    videoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    videoUriState: MutableState<Uri?>, uploadedState: MutableState<String?>,
    removeVideoState: MutableState<Boolean>, productState: MutableState<String>,
    descriptionState: MutableState<String>, priceState: MutableState<String>,
    commissionTypeState: MutableState<String>, commissionState: MutableState<String>,
    customerOfferState: MutableState<String>, onCancel: () -> Unit,
    scope: CoroutineScope, context: Context, onSave: () -> Unit,
    statusState: MutableState<String>, busyState: MutableState<Boolean>,
    imageUrlState: MutableState<String?>
) {
    // The order of modifiers matters here. The first padding is the outer margin, and clip and
    // background apply inside it. heightIn caps the card at 720dp, so verticalScroll lets longer
    // content scroll. The last padding sits inside the scrolling area, so it scrolls with the
    // content.
    Column(
        Modifier.padding(16.dp).fillMaxWidth().heightIn(max = 720.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(if (colors.dark) Color(0xFF0E1426) else Color.White)
            .verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(if (isNew) t("New ad") else t("Edit ad"), color = colors.text,
            style = MaterialTheme.typography.titleLarge)

        // Image preview, 16:9.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.TopStart) {
            // If the user has picked a bitmap, it is shown instead of the ad's stored image.
            val bmp = imageState.value
            // An empty "image" value becomes null, so RemoteImage gets null rather than an empty
            // path when the ad has no image.
            if (bmp != null) Image(bmp.asImageBitmap(), null, Modifier.matchParentSize(),
                contentScale = ContentScale.Crop)
            else RemoteImage(state.api, str(ad, "image").ifEmpty { null }, Modifier.matchParentSize())
            // The button is declared after the image, so the Box draws it on top. The label is
            // "Choose image" only when there is neither a picked bitmap nor a stored image.
            GhostButton(
                if (imageState.value == null && str(ad, "image").isEmpty()) t("Choose image") else t("Change image"),
                Modifier.align(Alignment.Center)
            ) { imageLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
        }

        // Optional video.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(colors.glass2).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("🎬 " + t("Video (optional)"), color = colors.text, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold)
            // The message is chosen in this order: a newly picked video, then an existing video,
            // then the hint. Duration uses integer division, so 45,500 ms shows as 45 seconds. The
            // size is in bytes divided by 1,048,576, so 5,242,880 bytes shows as "5.0" MB.
            Text(
                videoState.value?.let { t("New video: {s} seconds · {m} MB", "s" to it.durationMs / 1000, "m" to "%.1f".format(it.size / 1_048_576.0)) }
                    ?: if (hasVideo) t("This ad has a video.") else t("MP4, up to {s} seconds and {m}MB. If you add no image, the first frame of the video is used.", "s" to 90, "m" to 16),
                color = colors.muted, fontSize = 12.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The label follows hasVideo only, not videoState, so picking a video does not
                // change it by itself.
                GhostButton(if (hasVideo) t("Change video") else t("Add video"), Modifier.weight(1f)) {
                    videoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                }
                // This button appears only when hasVideo is true, and then it shares the row width
                // equally with the first button.
                if (hasVideo) GhostButton(t("Remove video"), Modifier.weight(1f)) {
                    removeVideo(ad, videoUriState, videoState, uploadedState, removeVideoState)
                }
            }
        }

        Field(productState.value, { productState.value = it }, t("Product / service"))
        Field(descriptionState.value, { descriptionState.value = it }, t("Description"), singleLine = false, lines = 2)
        // Only digits are kept, so separators, signs and decimal points are dropped: typing
        // "1,500.50" stores "150050".
        Field(priceState.value, { priceState.value = it.filter(Char::isDigit) }, t("Price ({c})", "c" to state.currency),
            keyboard = KeyboardType.Number)
        // The stored selection is the key "percent" or "fixed", not the translated label.
        Segmented(
            items = listOf("percent" to t("Percentage"), "fixed" to t("Fixed amount")),
            selected = commissionTypeState.value, onSelect = { commissionTypeState.value = it }
        )
        // Digits are filtered the same way as price, so "12.5" becomes "125". The suffix is "(%)"
        // only for "percent"; any other type shows the currency.
        Field(commissionState.value, { commissionState.value = it.filter(Char::isDigit) },
            t("Commission") + if (commissionTypeState.value == "percent") " (%)" else " (${state.currency})",
            keyboard = KeyboardType.Number)

        Field(customerOfferState.value, { customerOfferState.value = it },
            t("Customer offer (optional)"))

        // optInt falls back to 20 when platformFeePercent is missing from the config or is not a
        // number.
        Text(
            t("Platform fee: {f}% on top of each commission.", "f" to state.cfg.optInt("platformFeePercent", 20)),
            color = colors.muted, fontSize = 12.sp
        )

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            GhostButton(t("Cancel"), Modifier.weight(1f), onClick = onCancel)
            // An empty status falls back to the translated "Save". busyState holds the busy
            // flag, so the button can't be clicked while saving.
            GradientButton(statusState.value.ifEmpty { t("Save") }, Modifier.weight(1f),
                enabled = !busyState.value) {
                // Every state holder is passed on, not its value, so saveCampaign reads the field
                // contents at click time and can update the status, the busy flag and the uploaded
                // video itself.
                scope.launch { saveCampaign(state, context, isNew, ad, onSave, busyState, videoUriState,
                    uploadedState, statusState, videoState, productState, descriptionState,
                    priceState, commissionTypeState, commissionState, customerOfferState,
                    imageUrlState, removeVideoState) }
            }
        }
    }
}

/*
 * Holds the business-side screen code: confirming a sale and listing recent sales.
 * BizConfirm keeps its form state in remembered MutableStates and hands them to
 * bizConfirmGlassContent, and raising salesReload reloads the sales list. The small accessor
 * functions at the end read and write MutableState values directly.
 */
@Composable
fun BizConfirm() {
    val state = LocalApp.current
    val c = LocalT.current
    val scope = rememberCoroutineScope()

    // The amount is kept as raw typed text, not a parsed number.
    val ticketCode = remember { mutableStateOf("") }
    val amountText = remember { mutableStateOf("") }
    val confirmNote = remember { mutableStateOf("") }
    val confirmResult = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    // A counter that rebuilds the keyed sales block below whenever it changes.
    val salesReload = remember { mutableStateOf(0) }

    // Defaults to 20 when the config has no platformFeePercent key.
    val platformFee = state.cfg.optInt("platformFeePercent", 20)

    Screen(t("Confirm"), t("Confirm a sale")) {
        Glass(rise(Modifier.fillMaxWidth(), 1), 20.dp) {
            bizConfirmGlassContent(
                c = c,
                state = state,
                scope = scope,
                ticketCode = ticketCode,
                confirmResult = confirmResult,
                amountText = amountText,
                confirmNote = confirmNote,
                platformFee = platformFee,
                busy = busy,
                salesReload = salesReload,
            )
        }

        SectionTitle(t("Recent sales"), rise(Modifier, 2))
        // A new reload count rebuilds the sales list from scratch.
        key(salesReload.value) {
            // Because the loader is remembered inside key, each reload count gets a fresh lambda,
            // and Load runs it again.
            val loader = remember<suspend (Api) -> JSONObject> { { fetchBizSales(it) } }
            Load(loader) { data, _ ->
                val sales = data.optJSONArray("sales").objects().take(20)
                // With no sales only the empty state shows, since the loop below then does
                // nothing, and at most 20 rows are ever drawn.
                if (sales.isEmpty()) EmptyState(t("None yet"))
                // Row indices start at 3, continuing after the 1 and 2 given to rise above.
                sales.forEachIndexed { i, s ->
                    ListRow(
                        title = s.str("title"),
                        subtitle = "${s.str("promoter")} · ${s.str("code")} · ${s.str("created_at").shortDate()}",
                        trailing = s.optLong("amount").money(state.currency),
                        delay = i + 3,
                    )
                }
            }
        }
    }
}

/**
 * These readers return the current value without copying it, and all three behave the same way.
 */
fun readFirstText(textState: MutableState<String>): String = textState.value
fun readSecondText(textState: MutableState<String>): String = textState.value
fun readThirdText(textState: MutableState<String>): String = textState.value
fun readSelectedSale(selectedState: MutableState<JSONObject?>): JSONObject? = selectedState.value
private fun readFlag(flagState: MutableState<Boolean>): Boolean = flagState.value
/**
 * Writes go straight to the state, so composables reading it recompose.
 */
fun setFlag(flagState: MutableState<Boolean>, value: Boolean) {
    flagState.value = value
}
fun readCount(countState: MutableState<Int>): Int = countState.value
fun setCount(countState: MutableState<Int>, value: Int) {
    countState.value = value
}

/*
 * Renders a form where a business pays a promoter's commission for a sale: it takes a promoter
 * code, can check that code with the server, takes an amount and an optional note, previews the
 * payout, and then submits the payment. All form values live in Compose state owned by the
 * caller. A successful check stores the promoter's JSON, which drives both the
 * confirmation banner and the preview. Editing the code clears that JSON. Submitting goes through
 * submitSale in a coroutine, which resets the form and bumps salesReload, or shows the server's
 * error.
 */
@Composable
private fun ColumnScope.bizConfirmGlassContent(
    c: TColors, state: AppState, scope: CoroutineScope, ticketCode: MutableState<String>,
    confirmResult: MutableState<JSONObject?>, amountText: MutableState<String>, confirmNote: MutableState<String>,
    platformFee: Int, busy: MutableState<Boolean>, salesReload: MutableState<Int>,
) {
    var code by ticketCode
    var promoter by confirmResult
    var amount by amountText
    var note by confirmNote
    // An empty amount, or one too long to fit in a Long, becomes 0. That disables the confirm
    // button and hides the preview.
    val amtLong = amount.toLongOrNull() ?: 0L

    Text(t("Enter the promoter's code the customer gave you. The commission is paid from your balance instantly."), color = c.muted, fontSize = 14.sp)
    Spacer(Modifier.height(14.dp))

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            // Dropping the checked promoter here stops the banner and preview from describing
            // a code the user has since changed.
            Field(code, { code = it.uppercase().trim(); promoter = null }, t("Promoter code"))
        }
        Spacer(Modifier.width(10.dp))
        GhostButton(t("Check code")) {
            scope.launch {
                lookUpSaleCode(state, ticketCode, confirmResult, amountText)
            }
        }
    }

    promoter?.let {
        Spacer(Modifier.height(10.dp))
        Banner("✓ ${t("{t} · promoter {p}", "t" to str(it, "title"), "p" to str(it, "promoter"))} · ${commissionText(it)}", c.a1)
    }

    Spacer(Modifier.height(12.dp))
    // Only digits are kept, so decimals and minus signs cannot be entered.
    Field(amount, { amount = it.filter(Char::isDigit) }, t("Amount paid ({c})", "c" to state.currency), keyboard = KeyboardType.Number)
    Spacer(Modifier.height(12.dp))
    Field(note, { note = it }, t("Note (optional)"))

    // Preview of the promoter's commission, the fee and the total for this payment.
    promoter?.takeIf { amtLong > 0 }?.let {
        // A percent commission scales with the amount: a value of 10 on 2505 gives 250.5,
        // which rounds to 251. Any other type pays the fixed `commission_value` whatever the
        // amount.
        val earn = if (it.optString("commission_type") == "percent") Math.round(it.optInt("commission_value") * amtLong / 100.0) else it.optLong("commission_value")
        // The fee is a share of the commission, not of the amount: 5% of 251 is 12.55, which
        // rounds to 13, for a total of 264.
        val fee = Math.round(platformFee * earn / 100.0)
        Text(
            t("Promoter gets {c} · fee {f} · total {t}", "c" to money(earn, state.currency), "f" to money(fee, state.currency), "t" to money(earn + fee, state.currency)),
            color = c.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp),
        )
    }

    Spacer(Modifier.height(16.dp))
    // Payment does not require the code to have been checked first; the code only has to be
    // non-empty.
    GradientButton(
        t("Confirm and pay"), enabled = code.isNotEmpty() && amtLong > 0, loading = busy.value,
        modifier = Modifier.fillMaxWidth(),
    ) {
        scope.launch {
            submitSale(state, amtLong, busy, ticketCode, confirmNote, amountText, confirmResult, salesReload)
        }
    }
}

/*
 * Renders one horizontal line pairing a muted caption with the given code, shown through CodeChip.
 */
// Labelled row that shows the given code in a chip.
@Composable fun CodeLine(code: String) {
    // Items start at the leading edge and are centred vertically, so caption and chip share a
    // midline.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Only the phrase goes through t; the colon and space are appended afterwards unchanged.
        Text(t("Your code") + ": ", color = LocalT.current.muted, fontSize = 13.sp)
        CodeChip(code)
    }
}
