/*
 * The Compose root: DormetiaApp themes the app from the saved theme and the config's brand, boots
 * AppState, shows its toasts and switches between the splash, the log-in screen and the signed-in
 * shell. The shell shows the role's tabs; settings and log-out are reached from it and from the
 * log-in screen.
 */
package com.dormetia.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormetia.app.data.ApiException
import com.dormetia.app.data.I18n
import com.dormetia.app.data.LocalI18n
import com.dormetia.app.data.json
import com.dormetia.app.data.str
import com.dormetia.app.ui.components.Eyebrow
import com.dormetia.app.ui.components.Field
import com.dormetia.app.ui.components.Glass
import com.dormetia.app.ui.components.GradientButton
import com.dormetia.app.ui.components.screenPadding
import com.dormetia.app.ui.screens.AdminHome
import com.dormetia.app.ui.screens.AdminMoney
import com.dormetia.app.ui.screens.AdminUsers
import com.dormetia.app.ui.screens.BizAds
import com.dormetia.app.ui.screens.BizConfirm
import com.dormetia.app.ui.screens.BizHome
import com.dormetia.app.ui.screens.PromoHome
import com.dormetia.app.ui.screens.PromoMarket
import com.dormetia.app.ui.screens.WalletScreen
import com.dormetia.app.ui.theme.DormetiaTheme
import com.dormetia.app.ui.theme.LocalT
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Reading this without a provider above throws. DormetiaApp provides the one AppState for the
 * whole tree.
 */
val LocalApp = staticCompositionLocalOf<AppState> { error("No AppState provided") }
/**
 * Another name for the same CompositionLocal. Its getter is named localApp on the JVM.
 */
@get:JvmName("localApp") val localApp = LocalApp

/** Translates [s] with the current language and fills its {name} placeholders. */
@Composable
fun t(s: String, vararg vars: Pair<String, Any?>): String = LocalI18n.current.t(s, *vars)

/**
 * Theme and locals are set up before anything reads LocalApp or LocalI18n. Splash, AuthScreen and
 * Shell all depend on both.
 */
@Composable
fun DormetiaApp(state: AppState) {
    // Only "light" and "dark" force a mode. "auto" and any other value follow the system setting.
    val dark = when (state.theme) { "light" -> false; "dark" -> true; else -> isSystemInDarkTheme() }
    // The font kind is passed whether or not the config names a brand. Only the two accent colours
    // depend on that.
    val brand = state.brand
    // The palette keeps its own accents until the config names a brand.
    val branded = state.cfg.has("brand")
    DormetiaTheme(dark, if (branded) Color(brand.primary) else null, if (branded) Color(brand.secondary) else null, brand.fontKind) {
        // The I18n is rebuilt only when state.lang changes. Changing the language in settings
        // re-translates every t() call below.
        CompositionLocalProvider(LocalApp provides state, LocalI18n provides remember(state.lang) { I18n(state.lang) }) {
            // The key is Unit, so boot runs once when DormetiaApp enters composition, not on each
            // recomposition.
            LaunchedEffect(Unit) { state.boot() }
            // The background is drawn before safeDrawingPadding. The colour fills behind the
            // system bars while content stays inside the safe area.
            Box(Modifier.fillMaxSize().background(LocalT.current.bg).safeDrawingPadding()) {
                // The screen comes from state alone. It is 0 until boot finishes, then 1 while no
                // user is set and 2 once one is. Setting or clearing app.user is enough to move
                // between log-in and shell.
                val screen = if (!state.booted) 0 else if (state.user == null) 1 else 2
                // The integer is the animation key, so a crossfade plays only when the screen
                // number changes. Root.rootContent maps 0, 1 and anything else to Splash,
                // AuthScreen and Shell.
                AnimatedContent(screen, transitionSpec = { fadeIn() togetherWith fadeOut() }, label = "root",
                    content = Root.rootContent)
                // The toast is drawn after the content in the same Box, so it lies above every
                // screen.
                Toast(state, Modifier.align(Alignment.BottomCenter))
            }
        }
    }
}

/** The last message of AppState.say, for a few seconds; a new toastId shows it again. */
@Composable
private fun Toast(state: AppState, modifier: Modifier) {
    // The toast is a pair: the text, and a flag that picks the error colour.
    val toast = state.toast
    // The timer is keyed on toastId. Each new message cancels the running timer and restarts the
    // three seconds, even when the text repeats.
    LaunchedEffect(state.toastId) {
        delay(3000)
        // Clearing the toast hides it. It stays null until the next say sets it again.
        state.toast = null
    }
    if (toast != null) {
        val t = LocalT.current
        // The outer padding comes before clip and background, so it is margin, and the inner
        // padding is inside the pill. The colours are inverted, with the page colour as text on
        // the text colour, or on the error colour for errors.
        Text(toast.first, modifier.padding(start = 24.dp, end = 24.dp, bottom = 96.dp).clip(RoundedCornerShape(14.dp))
            .background(if (toast.second) t.bad else t.text).padding(horizontal = 16.dp, vertical = 12.dp),
            color = t.bg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Shown while boot runs. It reads the brand name from AppState, so it needs LocalApp.
 */
@Composable
fun Splash() {
    val t = LocalT.current
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(72.dp).clip(RoundedCornerShape(22.dp)).background(t.grad))
        Spacer(Modifier.height(16.dp))
        // The brand name comes from AppState, so the splash shows the configured name rather than
        // a fixed one.
        Text(LocalApp.current.brand.name, color = t.text, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Items are key/label pairs. Selection compares keys, and the callback gets the key, never the
 * label. Tapping the selected item reports it again.
 */
@Composable
fun Segmented(items: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    val t = LocalT.current
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(t.glass2).padding(4.dp)) {
        for ((key, label) in items) {
            val on = key == selected
            // Weight 1 gives every segment the same width whatever its label. The gradient is
            // added only to the selected one.
            Box(Modifier.weight(1f).clip(RoundedCornerShape(11.dp)).then(if (on) Modifier.background(t.grad) else Modifier)
                .clickable { onSelect(key) }.padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                Text(label, color = if (on) t.onGrad else t.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * One screen with three modes held in local state: log in, sign up and password reset. Each
 * request goes through send, and success is handed to AppState.
 */
@Composable
fun AuthScreen() {
    val app = LocalApp.current
    val c = LocalT.current
    val scope = rememberCoroutineScope()
    // signup and role pick the form. The field values survive a recreated activity because they
    // are saveable.
    var signup by rememberSaveable { mutableStateOf(false) }
    // New accounts default to the business role until the segment is changed.
    var role by rememberSaveable { mutableStateOf("business") }
    var name by rememberSaveable { mutableStateOf("") }
    var businessName by rememberSaveable { mutableStateOf("") }
    var whatsapp by rememberSaveable { mutableStateOf("") }
    var location by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    // The password uses plain remember. Unlike the saveable fields, it is not restored after the
    // activity is recreated.
    var password by remember { mutableStateOf("") }
    // busy drives the button spinners. GradientButton ignores taps while loading, so a request
    // can't be sent twice at once.
    var busy by remember { mutableStateOf(false) }
    var settings by remember { mutableStateOf(false) }
    // reset switches to the reset form. sent becomes true only after a code request succeeds, and
    // then the code and new-password fields appear.
    var reset by rememberSaveable { mutableStateOf(false) }
    var sent by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    // Business-only fields need sign-up mode too, so they never show on the log-in form.
    val isBiz = signup && role == "business"

    /** Posts [body] to [path] while busy, then hands [done] the answer; a refusal shows the server's message in the error colour. */
    fun send(path: String, body: JSONObject, done: (JSONObject) -> Unit) {
        // The job runs in the composition's scope and is cancelled if AuthScreen leaves
        // composition, for example when a login moves the root to Shell.
        scope.launch {
            // The flag is set before the request and cleared after success or refusal, so the
            // spinner covers the whole round trip.
            busy = true
            try {
                // done runs only when Api.post returns. A non-2xx answer or a failed connection
                // throws instead.
                done(app.api.post(path, body))
            } catch (e: ApiException) {
                // The message is the server's error text, "HTTP <code>", or the connection error.
                // true selects the error colour.
                app.say(e.message ?: "", true)
            }
            // This runs after both success and a caught refusal.
            busy = false
        }
    }
    // Used by both "Send code" and "Send again". sent turns true only on success, and the same
    // wording is used whether or not the number is known.
    val sendCode = { send("/forgot", json("phone" to phone.trim())) { sent = true; app.say(app.tr("If {p} is registered, a code is on its way by SMS.", "p" to phone.trim())) } }

    // Scrolling comes before padding, so the padding scrolls with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(screenPadding), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Eyebrow(app.brand.name)
            Spacer(Modifier.weight(1f))
            // Opens the same SettingsDialog as the shell. It is drawn at the end of AuthScreen.
            IconButton(onClick = { settings = true }) { Icon(Icons.Filled.Settings, t("Settings"), tint = c.muted) }
        }
        Text(t("Turn your WhatsApp Status views into money"), color = c.text, style = MaterialTheme.typography.headlineLarge)
        Text(t("Businesses post ads. Promoters share them on their status. Each sale through a promoter's code pays commission instantly."), color = c.muted)
        Glass(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The reset flow replaces the whole log-in form.
                if (reset) {
                    Text(t("Reset your password"), color = c.text, style = MaterialTheme.typography.titleLarge)
                    Text(t("Enter your phone number. We will send you a 6-digit code by SMS."), color = c.muted)
                    Field(phone, { phone = it }, t("Phone number"), keyboard = KeyboardType.Phone)
                    // After a code was sent, the code and new password are asked for. Before that,
                    // only the phone field and "Send code" show.
                    if (sent) {
                        Field(code, { code = it }, t("Code from SMS"), keyboard = KeyboardType.Number)
                        Field(password, { password = it }, t("New password"), keyboard = KeyboardType.Password, password = true)
                        GradientButton(t("Change password"), Modifier.fillMaxWidth(), loading = busy) {
                            // The phone and code are trimmed but the password is sent as typed. On
                            // success the flow returns to log-in, clearing code and password but
                            // keeping the phone for logging in.
                            send("/reset", json("phone" to phone.trim(), "code" to code.trim(), "password" to password)) {
                                app.say(app.tr("Password changed")); reset = false; sent = false; code = ""; password = ""
                            }
                        }
                        // Sends a fresh code without leaving the code step.
                        Link(t("Didn't get it? Send again"), sendCode)
                    } else GradientButton(t("Send code"), Modifier.fillMaxWidth(), loading = busy, onClick = sendCode)
                    // Leaves reset mode and forgets that a code was sent. The typed phone stays.
                    Link(t("Back to log in")) { reset = false; sent = false }
                    // Ends the Column's content here, so none of the log-in or sign-up fields
                    // below are drawn in reset mode.
                    return@Column
                }
                Text(if (signup) t("Create an account") else t("Welcome back"), color = c.text, style = MaterialTheme.typography.titleLarge)
                if (signup) {
                    // The keys "business" and "promoter" are what is sent as role. The labels are
                    // only translations.
                    Segmented(listOf("business" to t("Business"), "promoter" to t("Promoter")), role) { role = it }
                    Field(name, { name = it }, t("Your name"))
                }
                // Uses isBiz, so these appear only while signing up as a business.
                if (isBiz) {
                    Field(businessName, { businessName = it }, t("Business name"))
                    Field(whatsapp, { whatsapp = it }, t("Business WhatsApp (optional)"), keyboard = KeyboardType.Phone)
                    Field(location, { location = it }, t("Location (optional)"))
                }
                // Phone and password are shared by log-in and sign-up, so their values carry over
                // when switching modes.
                Field(phone, { phone = it }, t("Phone number"), keyboard = KeyboardType.Phone)
                Field(password, { password = it }, t("Password"), keyboard = KeyboardType.Password, password = true)
                if (isBiz) Text(t("Business accounts are approved by the admin before promoters can see their ads."), color = c.muted, fontSize = 13.sp)
                GradientButton(if (signup) t("Sign up") else t("Log in"), Modifier.fillMaxWidth(), loading = busy) {
                    // Every request starts with the trimmed phone and the untrimmed password.
                    val body = json("phone" to phone.trim(), "password" to password)
                    if (signup) {
                        // Sign-up adds role and name. A business also sends its three extra
                        // fields, as empty strings when left blank.
                        body.put("role", role).put("name", name.trim())
                        if (isBiz) body.put("business_name", businessName.trim()).put("whatsapp", whatsapp.trim()).put("location", location.trim())
                    }
                    // Success stores the returned "user" object. Once it is non-null the root
                    // switches to Shell. A missing "user" leaves it null and the screen stays.
                    send(if (signup) "/signup" else "/login", body) { app.user = it.optJSONObject("user") }
                }
                // Clears the password so the reset's new-password field starts empty.
                if (!signup) Link(t("Forgot password?")) { reset = true; password = "" }
                // Toggling keeps everything typed in both modes.
                Link(if (signup) t("Have an account? Log in") else t("No account? Sign up")) { signup = !signup }
            }
        }
    }
    // Drawn outside the scrolling Column so the dialog isn't part of the scrolled content.
    if (settings) SettingsDialog { settings = false }
}

/** A line of text that does [onClick] when tapped. */
@Composable
private fun Link(text: String, onClick: () -> Unit) =
    Text(text, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp), color = LocalT.current.a1, fontWeight = FontWeight.SemiBold)

/** Language, theme and server address; each is saved in Prefs and applied at once. */
@Composable
private fun SettingsDialog(onClose: () -> Unit) {
    // Opened from AuthScreen and Shell with the same AppState.
    val app = LocalApp.current
    // These are drafts seeded when the dialog opens. Nothing changes until Save, and Cancel or
    // dismissing drops the edits.
    var lang by remember { mutableStateOf(app.lang) }
    var theme by remember { mutableStateOf(app.theme) }
    var server by remember { mutableStateOf(app.prefs.server) }
    // Save writes language and theme both to Prefs and to AppState, which DormetiaApp reads, so
    // they apply at once. The server goes only to Prefs, which Api.url reads on every request, so
    // the next call uses it.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = {
                app.prefs.lang = lang; app.lang = lang
                app.prefs.theme = theme; app.theme = theme
                app.prefs.server = server
                onClose()
            }) { Text(t("Save")) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(t("Cancel")) } },
        title = { Text(t("Settings")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(t("Language"), color = LocalT.current.muted, fontSize = 13.sp)
                // The keys "sw" and "en" become the saved language. The labels stay untranslated
                // so each language shows its own name.
                Segmented(listOf("sw" to "Kiswahili", "en" to "English"), lang) { lang = it }
                Text(t("Appearance"), color = LocalT.current.muted, fontSize = 13.sp)
                // "auto" matches none of the cases in DormetiaApp's theme check, so it follows the
                // system.
                Segmented(listOf("auto" to t("Auto"), "light" to t("Light"), "dark" to t("Dark")), theme) { theme = it }
                // The address is saved as typed, without trimming or checks. Paths are appended to
                // it directly.
                Field(server, { server = it }, t("Server address"), keyboard = KeyboardType.Uri)
                // Guidance shown under the field for reaching a development server.
                Text(t("Emulator: http://10.0.2.2:3000 · Phone: your computer's IP, e.g. http://192.168.1.20:3000"), color = LocalT.current.muted, fontSize = 12.sp)
            }
        },
    )
}

/**
 * The signed-in frame: a header with settings and log-out, the current route's screen, and a
 * bottom bar of the role's tabs.
 */
@Composable
fun Shell() {
    val app = LocalApp.current
    val c = LocalT.current
    val scope = rememberCoroutineScope()
    // Nothing is drawn when no user is set.
    val role = app.user?.str("role") ?: return
    // Tabs are chosen per role. Any role other than "business" or "admin" gets the promoter tabs.
    val tabs = when (role) {
        "business" -> listOf(Tab("home", t("Home"), Icons.Filled.Home), Tab("ads", t("Ads"), Icons.Filled.List),
            Tab("confirm", t("Confirm"), Icons.Filled.CheckCircle), Tab("wallet", t("Wallet"), Icons.Filled.AccountBox))
        "admin" -> listOf(Tab("home", t("Home"), Icons.Filled.Home), Tab("users", t("Users"), Icons.Filled.Person),
            Tab("money", t("Money"), Icons.Filled.ShoppingCart))
        else -> listOf(Tab("home", t("Home"), Icons.Filled.Home), Tab("find", t("Find"), Icons.Filled.Search),
            Tab("wallet", t("Wallet"), Icons.Filled.AccountBox))
    }
    // Keyed by role, so a user of another role starts on "home" instead of keeping the previous
    // route. Saveable, so the tab survives recreation.
    var route by rememberSaveable(role) { mutableStateOf("home") }
    var settings by remember { mutableStateOf(false) }
    // Given to the home screens and PromoMarket so they can switch tabs by key.
    val go: (String) -> Unit = { route = it }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 18.dp, end = 6.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(app.brand.name, Modifier.weight(1f), color = c.text, fontWeight = FontWeight.ExtraBold)
            IconButton(onClick = { settings = true }) { Icon(Icons.Filled.Settings, t("Settings"), tint = c.muted) }
            // Log-out runs in a coroutine because AppState.logout suspends.
            IconButton(onClick = { scope.launch { app.logout() } }) { Icon(Icons.Filled.ExitToApp, t("Log out"), tint = c.muted) }
        }
        // Weight 1 makes the screen take all the height between the header and the bottom bar.
        Box(Modifier.weight(1f)) {
            // The screen is picked by route alone. "home" or any unknown key falls to the role's
            // home. A key passed through go is shown even if the role has no tab for it.
            when (route) {
                "ads" -> BizAds()
                "confirm" -> BizConfirm()
                "wallet" -> WalletScreen()
                "find" -> PromoMarket(go)
                "users" -> AdminUsers()
                "money" -> AdminMoney()
                else -> when (role) {
                    "business" -> BizHome(go)
                    "admin" -> AdminHome(go)
                    else -> PromoHome(go)
                }
            }
        }
        // The bar is built from tabs, so its length follows the role: four for business, three
        // otherwise.
        NavigationBar(containerColor = c.glass) {
            // An item is highlighted when its key equals route. Tapping sets route directly, the
            // same as go.
            for (tab in tabs) NavigationBarItem(route == tab.key, { route = tab.key }, { Icon(tab.icon, null) }, label = { Text(tab.label) })
        }
    }
    // The same dialog as on the log-in screen, with the same Save behaviour.
    if (settings) SettingsDialog { settings = false }
}
