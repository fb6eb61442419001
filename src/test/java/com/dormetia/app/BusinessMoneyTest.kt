package com.dormetia.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A business's money through the Confirm and Wallet tabs: sales, withdrawals, manual and M-Pesa top-ups. */
class BusinessMoneyTest : AppHost() {
    // A fee and a minimum other than the app's fallbacks (20, 2,000), so the screens must take them from the config.
    override val settings: JSONObject = JSONObject(File("stubs/server/settings.json").readText())
        .put("platformFeePercent", 5).put("minWithdraw", 3000)

    /** An ad of [biz] at [price] with its commission, and the code a new promoter got for it. */
    private fun code(biz: Session, price: Long, type: String, value: Long, phone: String): String {
        val ad = biz.call("POST", "/biz/campaigns", JSONObject().put("title", "Sandals").put("price", price)
            .put("commission_type", type).put("commission_value", value)).getJSONObject("campaign")
        return user("promoter", phone, "Baraka Mushi").call("POST", "/promo/campaigns/${ad.getInt("id")}/join", JSONObject()).getString("code")
    }

    /**
     * Taps [button] (not a title of the same text) and waits for the [message] it shows. It is
     * scrolled to first: toast() stops the clock, and a scroll would then never end.
     */
    private fun tap(button: String, message: String) {
        waitFor(button)
        val node = compose.onAllNodes(hasText(button) and hasClickAction())[0].performScrollTo()
        toast(message) { node.performClick(); idle() }
    }

    /** Leaving the tab and coming back starts its form afresh. */
    private fun reopen(tab: String) {
        click("Home")
        click(tab)
    }

    @Test
    fun confirmASale() {
        val biz = user("business", "0722000001", balance = 1000)
        val code = code(biz, 2505, "percent", 10, "0711000001")
        launch(biz)
        click("Confirm")
        waitFor("None yet")
        waitFor("Confirm and pay").assertIsNotEnabled()
        type("Promoter code", code.lowercase())
        click("Check code")
        waitFor("✓ Sandals · promoter Baraka Mushi · 10% of sale")
        shows("2505")
        tap("Confirm and pay", "Sale confirmed. 251 TZS paid to the promoter")
        waitFor("Baraka Mushi · $code · ", substring = true)
        shows("2,505 TZS")
        gone("✓ Sandals", substring = true)
        waitFor("Confirm and pay").assertIsNotEnabled()
        assertEquals(1000L - 251 - 13, biz.call("GET", "/wallet").getLong("wallet"))
    }

    @Test
    fun salePreviewRoundsThePercentAndTakesTheFeeFromTheConfig() {
        val biz = user("business", "0722000001", balance = 1000)
        val percent = code(biz, 2505, "percent", 10, "0711000001")
        val fixed = code(biz, 9000, "fixed", 300, "0711000002")
        launch(biz)
        click("Confirm")
        type("Promoter code", percent)
        click("Check code")
        // 10% of 2,505 is 250.5, paid as 251; the fee is 5% of that (12.55), rounded to 13.
        waitFor("Promoter gets 251 TZS · fee 13 TZS · total 264 TZS")
        reopen("Confirm")
        // An amount typed first stays; a fixed commission ignores it.
        type("Amount paid (TZS)", "40")
        type("Promoter code", fixed)
        click("Check code")
        waitFor("Promoter gets 300 TZS · fee 15 TZS · total 315 TZS")
        shows("40")
    }

    @Test
    fun saleRefusalsShowTheServersMessage() {
        val biz = user("business", "0722000001", balance = 300)
        val code = code(biz, 2505, "percent", 10, "0711000001")
        launch(biz)
        click("Confirm")
        type("Promoter code", "NOPE12")
        tap("Check code", "None of your ads has the code NOPE12")
        reopen("Confirm")
        type("Promoter code", code)
        type("Amount paid (TZS)", "5000")
        tap("Confirm and pay", "Your balance TZS 300 can't cover the commission and fee TZS 525. Top up first.")
        shows("5000")
    }

    @Test
    fun withdraw() {
        val biz = user("business", "0722000001", balance = 20000)
        launch(biz)
        click("Wallet")
        waitFor("20,000  TZS")
        shows("Minimum 3,000 TZS")
        // The manual top-up form leaves one "Amount" field on the screen: the withdrawal's.
        click("I already paid")
        type("Amount", "1")
        tap("Withdraw", "The minimum withdrawal is TZS 3,000")
        type("Amount", "5000") // after the 1 kept from the refusal: 15,000
        tap("Withdraw", "Request sent")
        waitFor("5,000  TZS")
        shows("-15,000 TZS")
        waitFor("To 0722000001 · ", substring = true)
        type("Amount", "6000")
        tap("Withdraw", "You can't withdraw more than your balance TZS 5,000")
    }

    @Test
    fun walletHistoryLabelsAndSigns() {
        val biz = user("business", "0722000001", balance = 20000)
        val code = code(biz, 2505, "percent", 10, "0711000001")
        biz.call("POST", "/biz/sales", JSONObject().put("code", code).put("amount", 2505))
        val w = biz.call("POST", "/withdrawals", JSONObject().put("amount", 3000).put("phone", "0722000001"))
        admin().call("POST", "/admin/withdrawals/${w.getInt("id")}", JSONObject().put("action", "reject"))
        launch(biz)
        click("Wallet")
        for ((label, amount) in listOf("Top-up" to "+20,000 TZS", "Commission paid" to "-251 TZS",
                "Service fee" to "-13 TZS", "Withdrawal" to "-3,000 TZS", "Refund" to "+3,000 TZS")) {
            waitFor(label)
            shows(amount)
        }
        waitFor("Withdrawal #1 rejected · ", substring = true)
    }

    @Test
    fun manualTopUp() {
        val biz = user("business", "0722000001")
        launch(biz)
        click("Wallet")
        click("I already paid")
        waitFor("0700 000 001")
        shows("BANK · SAMPLE BANK")
        tap("Copy", "Copied")
        val clip = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("0700 000 001", clip.primaryClip!!.getItemAt(0).text.toString())
        // The amount field below is scrolled into view first: the host scrolls the chips' row only sideways.
        type("Amount paid", "5000")
        click("Bank")
        type("Transaction ID / reference", "qx12")
        tap("Send for confirmation", "Upload a photo of the receipt")
        click("Upload receipt")
        val receipt = File(RuntimeEnvironment.getApplication().cacheDir, "receipt.jpg")
        receipt.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val shadow = shadowOf(activity.get())
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(receipt)))
        idle()
        waitFor("Change receipt")
        tap("Send for confirmation", "Sent, waiting for the admin")
        waitFor("Upload receipt")
        gone("QX12")
        val admin = admin()
        val d = admin.call("GET", "/admin/deposits").getJSONArray("deposits").getJSONObject(0)
        assertEquals(listOf("pending", "bank", 5000L, "QX12"), listOf(d.getString("status"), d.getString("channel"), d.getLong("amount"), d.getString("ref")))
        admin.call("POST", "/admin/deposits/${d.getInt("id")}", JSONObject().put("action", "approve"))
        reopen("Wallet")
        waitFor("5,000  TZS")
        shows("+5,000 TZS")
    }

    @Test
    fun mpesaTopUp() {
        val biz = user("business", "0722000001")
        launch(biz)
        click("Wallet")
        type("Amount", "1500")
        // The waiting view lasts until the first poll, 3 s away on the clock that toast() holds.
        toast("Check your phone", { shows("Enter your M-Pesa PIN to pay 1,500 TZS to DormetiaUlipwe.") }) { click("Pay with M-Pesa") }
        waitFor("Payment not completed")
        shows("No payment was received for this M-Pesa prompt")
        click("Try again")
        waitFor("1500")
        waitFor("0722000001")
        backend.mpesaPaid = true
        tap("Pay with M-Pesa", "Balance topped up")
        waitFor("1,500  TZS")
        shows("+1,500 TZS")
    }
}
