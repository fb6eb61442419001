/*
 * Defines four Compose screens: a user's wallet and three admin screens for platform stats, user
 * accounts and pending money requests. Each screen wraps its content in Screen and fetches JSON
 * through Load, whose content lambda gets the parsed response and a reload callback. Buttons
 * launch coroutines from rememberCoroutineScope and run the shared helpers, which report through
 * app.say, showing the server's message on error. After a successful change they call reload
 * so the list or balance is fetched again. The admin screens keep their tab in rememberSaveable
 * and wrap Load in key(tab), so switching tabs runs a new request with the new kind.
 */
package com.dormetia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormetia.app.data.objects
import com.dormetia.app.data.str
import com.dormetia.app.ui.Segmented
import com.dormetia.app.ui.localApp
import com.dormetia.app.ui.t
import com.dormetia.app.ui.components.ActivityChart
import com.dormetia.app.ui.components.Banner
import com.dormetia.app.ui.components.ConversionCard
import com.dormetia.app.ui.components.EmptyState
import com.dormetia.app.ui.components.Field
import com.dormetia.app.ui.components.GhostButton
import com.dormetia.app.ui.components.Glass
import com.dormetia.app.ui.components.GradientButton
import com.dormetia.app.ui.components.HeroBalance
import com.dormetia.app.ui.components.KpiTile
import com.dormetia.app.ui.components.SectionTitle
import com.dormetia.app.ui.components.TwoColumns
import com.dormetia.app.ui.components.money
import com.dormetia.app.ui.components.num
import com.dormetia.app.ui.components.rise
import com.dormetia.app.ui.theme.localT
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows the balance, withdrawal form and recent history to every user; the top-up section appears
 * only when the user's role is "business".
 */
@Composable
fun WalletScreen() {
    val app = localApp.current; val colors = localT.current; val scope = rememberCoroutineScope()
    // With no signed-in user the composable returns early and draws nothing.
    val me = app.user ?: return
    val isBiz = me.str("role") == "business"
    // amount and phone use remember, not rememberSaveable, so typed values are lost when the
    // activity is recreated; phone starts as the user's stored number.
    val amountState = remember { mutableStateOf("") }; var amount by amountState
    val phoneState = remember { mutableStateOf(me.str("phone")) }; var phone by phoneState
    var topupManual by remember { mutableStateOf(false) }
    // Falls back to 2000 when the config has no minWithdraw key; here it is used only for the hint
    // text.
    val min = app.cfg.optLong("minWithdraw", 2000)

    Screen(t("Wallet"), t("Balance")) {
        // Balance, history and the top-up forms all come from this one GET, so calling reload
        // refreshes the whole screen.
        Load({ it.fetchWallet() }) { data, reload ->
            HeroBalance(t("Balance"), data.optDouble("wallet"), app.currency,
                if (isBiz) t("Used to pay promoters their commission") else t("Available to withdraw to M-Pesa"),
                Modifier.rise(1))

            if (isBiz) {
                SectionTitle(t("Top up"), Modifier.rise(2))
                Glass(Modifier.fillMaxWidth().rise(3)) {
                    // True only when config has an "mpesa" object whose enabled flag is true; a
                    // missing object gives null, which is not equal to true.
                    val useStk = app.cfg.optJSONObject("mpesa")?.optBoolean("enabled") == true
                    // The choice between methods is offered only when the instant M-Pesa path
                    // exists; picking "manual" sets topupManual.
                    if (useStk) {
                        Segmented(listOf("stk" to t("M-Pesa (instant)"), "manual" to t("I already paid")),
                            if (topupManual) "manual" else "stk") { topupManual = it == "manual" }
                        Spacer(Modifier.height(12.dp))
                    }
                    // Without M-Pesa the manual form is always shown; otherwise the toggle
                    // decides. Both forms get reload so a top-up refreshes the balance.
                    if (!useStk || topupManual) ManualTopUp(reload) else MpesaTopUp(reload)
                }
            }

            SectionTitle(t("Withdraw"), Modifier.rise(4))
            Glass(Modifier.fillMaxWidth().rise(5)) {
                Text(t("Minimum {m}", "m" to money(min, app.currency)), color = colors.muted, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                // Non-digits are dropped as the user types, so "1,500" becomes "1500" and the
                // amount can never hold a sign or a decimal point.
                Field(amount, { amount = it.filter(Char::isDigit) }, t("Amount"), keyboard = KeyboardType.Number)
                Spacer(Modifier.height(10.dp))
                Field(phone, { phone = it }, t("M-Pesa number"), keyboard = KeyboardType.Phone)
                Spacer(Modifier.height(12.dp))
                GradientButton(t("Withdraw"), Modifier.fillMaxWidth(), onClick = {
                    scope.launch {
                        // The number is trimmed only for this length check; fewer than 9
                        // characters shows an error and no request is made.
                        if (phone.trim().length < 9) { app.say(app.tr("Enter the M-Pesa number"), true); return@launch }
                        // Only the amount is cleared on success; the phone stays for the next
                        // request, and reload brings in the new balance and history.
                        submitWithdrawal(app, reload, amountState, phoneState)
                    }
                })
            }

            SectionTitle(t("History"), Modifier.rise(6))
            val txs = objects(data.optJSONArray("transactions"))
            if (txs.isEmpty()) EmptyState(t("None yet"))
            // Maps known type codes to display labels; a code not in the map is shown as the raw
            // code (see the fallback below).
            val labels = mapOf("deposit" to "Top-up", "commission" to "Commission", "commission_paid" to "Commission paid",
                "platform_fee" to "Service fee", "withdraw" to "Withdrawal", "refund" to "Refund", "views" to "Views payout")
            // Only the first 40 transactions are listed; the delay i + 7 continues the numbering
            // after rise(1) to rise(6) used above.
            txs.take(40).forEachIndexed { i, tx ->
                val amt = tx.optLong("amount")
                val type = labels[tx.str("type")] ?: tx.str("type")
                // Positive amounts get a "+" and the ok colour; negative amounts carry their own
                // minus and the bad colour; zero shows no sign, in ok. For example 500 shows "+"
                // then money(500).
                ListRow(t(type), tx.str("description") + " · " + shortDate(tx.str("created_at")),
                    (if (amt > 0) "+" else "") + money(amt, app.currency), if (amt < 0) colors.bad else colors.ok, i + 7)
            }
        }
    }
}

// ————————————————————————————————————————————————————————————————
// ADMIN — overview
// ————————————————————————————————————————————————————————————————

@Composable
fun AdminHome(go: (String) -> Unit) {
    val app = localApp.current; val colors = localT.current
    Screen(t("Admin"), t("Admin")) {
        // Banners are built only for counts above zero, numbered from 1 in the order kept. With
        // only pendingDeposits = 3 there is one "top-ups" banner with rise(1), and tapping it
        // calls go("money").
        Load({ it.fetchAdminSummary() }) { s, _ ->
            listOf(Triple(s.optInt("pendingBusinesses"), "{n} businesses waiting for approval", "users"),
                   Triple(s.optInt("pendingDeposits"), "{n} top-ups waiting", "money"),
                   Triple(s.optInt("pendingWithdrawals"), "{n} withdrawal requests", "money")
            ).filter { it.first > 0 }.forEachIndexed { i, (n, label, dest) ->
                Banner(t(label, "n" to n) + " →",
                    action = { go(dest) }, modifier = Modifier.padding(bottom = 8.dp).rise(i + 1))
            }

            // optDouble yields NaN when platformEarnings is absent.
            HeroBalance(t("Platform earnings"), s.optDouble("platformEarnings"), app.currency,
                t("From the service fee on each sale"), Modifier.rise(4))
            Spacer(Modifier.height(12.dp))
            // Each entry is title, value and a (colour, isMoney) pair. The title also picks the
            // icon in the when below, so renaming a title without updating the when gives it the
            // Person icon.
            TwoColumns(listOf(
                Triple("Sales value", s.optDouble("revenue"), colors.a2 to true),
                Triple("Commissions paid", s.optDouble("commissions"), colors.ok to true),
                Triple("Sales", s.optDouble("sales"), colors.a3 to false),
                Triple("Clicks", s.optDouble("clicks"), colors.a1 to false),
                Triple("Businesses", s.optDouble("businesses"), colors.gold to false),
                Triple("Promoters", s.optDouble("promoters"), colors.a2 to false),
            ), 5) { (title, value, tones), m ->
                val icon = when (title) {
                    "Clicks" -> Icons.Filled.ThumbUp
                    "Sales" -> Icons.Filled.Check
                    "Commissions paid" -> Icons.Filled.Send
                    "Sales value" -> Icons.Filled.ShoppingCart
                    else -> Icons.Filled.Person
                }
                // The local money flag shadows the imported money function inside this lambda.
                val (color, money) = tones
                KpiTile(t(title), value, icon, color, m, money, app.currency)
            }

            SectionTitle(t("Last 14 days"), Modifier.rise(11))
            Glass(Modifier.fillMaxWidth().rise(12)) {
                // Legend colours match the series colours passed to the chart, a1 for clicks and
                // a2 for sales.
                Legend(t("Clicks") to colors.a1, t("Sales") to colors.a2)
                ActivityChart(objects(s.optJSONArray("daily")), "clicks", "sales", colors.a1, colors.a2)
            }
            Spacer(Modifier.height(12.dp))
            // Conversion is sales as a percentage of clicks: 40 sales over 800 clicks gives 5.0.
            // Zero clicks, or NaN when the key is missing, fails clicks > 0 and shows 0.0.
            val clicks = s.optDouble("clicks"); val sales = s.optDouble("sales")
            ConversionCard(if (clicks > 0) sales / clicks * 100 else 0.0, t("Conversion"),
                t("of clicks became sales"), Modifier.fillMaxWidth().rise(13))
        }
    }
}

// ————————————————————————————————————————————————————————————————
// ADMIN — users
// ————————————————————————————————————————————————————————————————

@Composable
fun AdminUsers() {
    val app = localApp.current; val colors = localT.current; val scope = rememberCoroutineScope()
    // The tab value ("business" or "promoter") is sent unchanged as the kind query parameter.
    val tabState = rememberSaveable { mutableStateOf("business") }; var tab by tabState
    Screen(t("Users"), t(if (tab == "business") "Businesses" else "Promoters")) {
        Segmented(listOf("business" to t("Businesses"), "promoter" to t("Promoters")), tab) { tab = it }
        Spacer(Modifier.height(14.dp))
        // Keying on tab discards Load's remembered state when the tab changes, so the other kind
        // is fetched instead of showing the previous list.
        key(tab) {
            Load({ it.fetchAdminUsers(tabState) }) { data, reload ->
                val rows = objects(data.optJSONArray("users"))
                if (rows.isEmpty()) EmptyState(t("None yet"))
                rows.forEachIndexed { i, u ->
                    val who = if (tab == "business") u.str("business_name") else u.str("name")
                    val detail = if (tab == "business") "${u.str("name")} · ${u.str("phone")} · ${u.str("location")}"
                                 else "${u.str("phone")} · ${num(u.optLong("clicks"))} ${t("Clicks").lowercase()} · ${num(u.optLong("sales"))} ${t("Sales").lowercase()}"
                    ListRow(who, detail, money(u.optLong("wallet"), app.currency), delay = i + 1) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            StatusPill(u.str("status"))
                            Spacer(Modifier.weight(1f))
                            val active = u.str("status") == "active"
                            // Reset code confirms the SMS and does not reload, since the row
                            // itself does not change.
                            GhostButton(t("Reset code"), onClick = {
                                scope.launch { resetAdminUser(app, u) }
                            })
                            // Label follows status: active gives Block in the bad tone, pending
                            // gives Approve, and any other status gives Allow; both of the latter
                            // use the ok tone.
                            GhostButton(if (active) t("Block") else if (u.str("status") == "pending") t("Approve") else t("Allow"),
                                tone = if (active) colors.bad else colors.ok, onClick = {
                                // Active users are blocked, pending and blocked ones made active,
                                // then the list reloads.
                                scope.launch { toggleAdminUserStatus(app, u, active, reload) }
                            })
                        }
                    }
                }
            }
        }
    }
}

// ————————————————————————————————————————————————————————————————
// ADMIN — money
// ————————————————————————————————————————————————————————————————

@Composable
fun AdminMoney() {
    val app = localApp.current; val colors = localT.current; val scope = rememberCoroutineScope()
    // The same tab string is the query kind, the name of the array read from the response and the
    // kind sent to fund-action.
    val tabState = rememberSaveable { mutableStateOf("deposits") }; var tab by tabState
    Screen(t("Money"), t(if (tab == "deposits") "Top-ups" else "Withdrawals")) {
        Segmented(listOf("deposits" to t("Top-ups"), "withdrawals" to t("Withdrawals")), tab) { tab = it }
        Spacer(Modifier.height(10.dp))
        if (tab == "deposits") Text(t("Check M-Pesa before accepting."), color = colors.muted,
            fontSize = 13.sp, modifier = Modifier.padding(bottom = 10.dp))
        key(tab) {
            Load({ it.fetchAdminMoney(tabState) }) { data, reload ->
                val rows = objects(data.optJSONArray(tab))
                if (rows.isEmpty()) EmptyState(t("None yet"))
                rows.forEachIndexed { i, tx ->
                    val who = if (tab == "deposits") tx.str("business_name") else tx.str("name")
                    val detail = if (tab == "deposits") {
                        // Only the method "mpesa" is labelled M-Pesa; any other method, including
                        // a missing one, is labelled Manual.
                        val how = if (tx.str("method") == "mpesa") "M-Pesa" else t("Manual")
                        "$how ${tx.str("ref")} · ${shortDate(tx.str("created_at"))}"
                    } else "${tx.str("phone")} · ${shortDate(tx.str("created_at"))}"
                    // Empty receipt or reason values are dropped before joining. With only a
                    // receipt the suffix is just that receipt; with neither, nothing is appended
                    // to the detail.
                    val ch = listOf(tx.str("receipt"), tx.str("reason")).filter(String::isNotEmpty).joinToString(" · ")
                    ListRow(who, detail + if (ch.isNotEmpty()) " · $ch" else "",
                        money(tx.optLong("amount"), app.currency), delay = i + 1) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            StatusPill(tx.str("status"))
                            Spacer(Modifier.weight(1f))
                            // M-Pesa deposits confirm themselves; only manual deposits and withdrawals need an admin
                            if (tx.str("status") == "pending" && (tab == "withdrawals" || tx.str("method") != "mpesa")) {
                                // Shared by every button in the row: it posts the chosen action on
                                // this row of the tab's kind, and on success shows "Done" and
                                // reloads the list.
                                val act = { action: String -> scope.launch { runAdminMoneyAction(app, tx, action, reload, tabState) } }
                                GhostButton(t("Reject"), tone = colors.bad, onClick = { act("reject") })
                                // For withdrawals with M-Pesa enabled, the manual button is
                                // replaced by one sending "mpesa"; otherwise deposits send
                                // "approve" and withdrawals send "paid". Reject always sends
                                // "reject".
                                if (tab == "withdrawals" && app.cfg.optJSONObject("mpesa")?.optBoolean("enabled") == true)
                                    GhostButton(t("Pay via M-Pesa"), tone = colors.ok, onClick = { act("mpesa") })
                                else GhostButton(if (tab == "deposits") t("Accept") else t("Mark paid"), tone = colors.ok,
                                    onClick = { act(if (tab == "deposits") "approve" else "paid") })
                            }
                        }
                    }
                }
            }
        }
    }
}
