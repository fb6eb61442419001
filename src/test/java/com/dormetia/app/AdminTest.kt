/*
 * Exercises the admin screens through MainActivity: overview counters and banners, the user list
 * by role, and the money lists of top-ups and withdrawals. Helpers seed the server over HTTP as
 * businesses and promoters, then each test launches with an admin session and checks the rendered
 * text, button counts and wallet balances read back from the server. A second class reruns the
 * withdrawal flow with M-Pesa switched off in the server's settings.
 */
package com.dormetia.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

/** Admin overview, users and money, through MainActivity signed in as the stand-in's admin. */
class AdminTest : AppHost() {
    /**
     * Signs a business up without admin approval, so it stays pending, and returns its session.
     */
    private fun pendingBusiness(phone: String, shop: String) = Session(base).apply {
        call("POST", "/signup", JSONObject().put("role", "business").put("name", "Juma Ally").put("phone", phone)
            .put("password", "pass1234").put("business_name", shop).put("location", "Moshi"))
    }

    /**
     * Files a manual top-up with a receipt image. It waits for an admin decision, and the balances
     * below show the wallet changes only once it is approved.
     */
    private fun topUp(biz: Session, amount: Long, ref: String) = biz.call("POST", "/biz/deposits", JSONObject()
        .put("channel", "mpesa").put("amount", amount).put("ref", ref).put("receipt", "data:image/jpeg;base64,AA=="))

    /**
     * Requests a payout to a fixed phone. The amount leaves the wallet at once, and a rejection
     * returns it.
     */
    private fun withdraw(s: Session, amount: Long) =
        s.call("POST", "/withdrawals", JSONObject().put("amount", amount).put("phone", "0755000111"))

    private fun wallet(s: Session) = s.call("GET", "/wallet").getLong("wallet")

    /**
     * Counts the nodes whose text equals text exactly.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Clicks the i-th match, counting from zero, for rows that share a button label.
     */
    private fun clickNth(text: String, i: Int) {
        compose.onAllNodesWithText(text)[i].performClick()
        idle()
    }

    @Test
    fun overviewCountsStoredActivityAndBannersOpenUsersAndMoney() {
        val biz = user("business", "0711000001", balance = 100_000)
        val promo = user("promoter", "0722000001", name = "Baraka Mushi")
        // A 50,000 ad at 10% gives a commission of 5,000 per sale.
        val ad = biz.call("POST", "/biz/campaigns", JSONObject().put("title", "Sneakers").put("price", 50_000)
            .put("commission_type", "percent").put("commission_value", 10)).getJSONObject("campaign").getInt("id")
        val code = promo.call("POST", "/promo/campaigns/$ad/join", JSONObject()).getString("code")
        // Four visits to the promoter's link, made directly over HTTP, count as clicks.
        repeat(4) { Session.http.newCall(Request.Builder().url("$base/p/$code").build()).execute().close() }
        biz.call("POST", "/biz/sales", JSONObject().put("code", code).put("amount", 50_000))
        pendingBusiness("0733000001", "Juma Hardware")
        topUp(biz, 20_000, "QX1"); topUp(biz, 7_000, "QX2")
        withdraw(promo, 2_000)

        launch(admin())
        // One pending business, two pending top-ups and one withdrawal give these three banners.
        waitFor("1 businesses waiting for approval →")
        shows("2 top-ups waiting →")
        shows("1 withdrawal requests →")
        // Earnings are the 20% fee on the 5,000 commission; 1 sale over 4 clicks converts 25%.
        waitFor("1,000  TZS")
        waitFor("50,000  TZS")
        waitFor("5,000  TZS")
        shows("Last 14 days")
        waitFor("25.0%")

        // Each banner opens the matching list, and Home returns to the overview.
        click("1 businesses waiting for approval →")
        waitFor("Juma Hardware")
        click("Home")
        click("2 top-ups waiting →")
        waitFor("Check M-Pesa before accepting.")
        click("Home")
        click("1 withdrawal requests →")
        waitFor("Check M-Pesa before accepting.")
    }

    @Test
    fun overviewWithNothingWaitingHasNoBannersAndSalesWithoutClicksConvertZero() {
        val biz = user("business", "0711000001", balance = 10_000)
        val promo = user("promoter", "0722000001")
        // A fixed commission of 500 per sale, so the earnings of 100 below are its 20% fee.
        val ad = biz.call("POST", "/biz/campaigns", JSONObject().put("title", "Sneakers").put("commission_type", "fixed")
            .put("commission_value", 500)).getJSONObject("campaign").getInt("id")
        val code = promo.call("POST", "/promo/campaigns/$ad/join", JSONObject()).getString("code")
        // The sale is recorded with no click before it, and the overview shows 0.0% for it.
        biz.call("POST", "/biz/sales", JSONObject().put("code", code).put("amount", 1_000))
        topUp(biz, 1_000, "QX1")
        // Id 1 is the balance top-up that user() approved, so id 2 is QX1, and rejecting it leaves
        // nothing pending.
        admin().call("POST", "/admin/deposits/2", JSONObject().put("action", "reject"))
        launch(admin())
        waitFor("100  TZS")
        waitFor("0.0%")
        // Every banner ends with an arrow, so no arrow means no banners.
        assertEquals(0, compose.onAllNodesWithText("→", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun usersApproveBlockAllowAndResetByRole() {
        pendingBusiness("0733000001", "Juma Hardware")
        user("promoter", "0722000001", name = "Baraka Mushi")
        launch(admin())
        click("Users")
        waitFor("Juma Ally · 0733000001 · Moshi")
        shows("Pending")
        // The status goes Pending, Active, Blocked, Active, and the button flips between Block and
        // Allow.
        click("Approve")
        waitFor("Block"); shows("Active")
        click("Block")
        waitFor("Allow"); shows("Blocked")
        click("Allow")
        waitFor("Block"); shows("Active")
        toast("Reset code sent by SMS") { click("Reset code") }

        click("Promoters")
        // The Promoters filter shows phone, clicks, sales and earnings, and hides the business
        // row.
        waitFor("0722000001 · 0 clicks · 0 sales")
        shows("Baraka Mushi"); shows("0 TZS")
        gone("Juma Hardware")
        click("Businesses")
        waitFor("Juma Hardware")
        gone("Baraka Mushi")
    }

    @Test
    fun actionsShowTheServersMessageAndKeepTheList() {
        val biz = user("business", "0711000001")
        topUp(biz, 9_000, "QX1")
        val admin = admin()
        launch(admin)
        click("Money")
        waitFor("Accept")
        // Another admin handled the top-up meanwhile.
        admin().call("POST", "/admin/deposits/1", JSONObject().put("action", "reject"))
        // The server's error message is shown as a toast, and the row stays.
        toast("This top-up was already handled") { click("Accept") }
        shows("Accept")
        click("Users")
        waitFor("Reset code")
        // A second session carrying the same sid logs out, which ends the app's admin session on
        // the server, so its next actions get the log-in error.
        Session(base).apply { sid = admin.sid }.call("POST", "/logout", JSONObject())
        toast("Please log in first") { click("Reset code") }
        toast("Please log in first") { click("Block") }
        // The failed action leaves the list in place.
        shows("Block")
    }

    @Test
    fun moneyAcceptRejectAndPayViaMpesaReload() {
        // Wallet 10,000, then 3,000 withdrawn, leaving 7,000 before any top-up is handled.
        val biz = user("business", "0711000001", balance = 10_000)
        withdraw(biz, 3_000)
        topUp(biz, 30_000, "QX1"); topUp(biz, 7_000, "QX2")
        // An M-Pesa top-up, which is listed without any buttons.
        biz.call("POST", "/biz/deposits/mpesa", JSONObject().put("amount", 5_000).put("phone", "0711000001"))
        launch(admin())
        click("Money")
        waitFor("Manual QX1", substring = true)
        shows("Failed"); shows("Approved")
        // Only the two pending manual top-ups have buttons; the M-Pesa one and the handled one none.
        assertEquals(2, count("Accept")); assertEquals(2, count("Reject"))
        // Index 1 is QX1 for 30,000, so the wallet becomes 7,000 + 30,000 = 37,000.
        toast("Done") { clickNth("Accept", 1) }
        compose.waitUntil("one Accept", 20_000) { count("Accept") == 1 }
        assertEquals(2, count("Approved"))
        assertEquals(37_000, wallet(biz))
        // The remaining Reject belongs to QX2, and rejecting it leaves the wallet unchanged.
        toast("Done") { click("Reject") }
        waitFor("Rejected"); gone("Accept")
        assertEquals(37_000, wallet(biz))

        click("Withdrawals")
        waitFor("0755000111", substring = true)
        gone("Check M-Pesa before accepting.")
        // With M-Pesa on, a withdrawal offers Pay via M-Pesa instead of Mark paid.
        assertEquals(0, count("Mark paid"))
        // The payout reports that nothing was sent, and the request stays pending.
        toast("The M-Pesa payout was not sent. Nothing left the account.") { click("Pay via M-Pesa") }
        shows("Pending")
        // Rejecting the withdrawal returns its 3,000: 37,000 + 3,000 = 40,000.
        toast("Done") { click("Reject") }
        waitFor("Rejected"); gone("Pay via M-Pesa")
        assertEquals(40_000, wallet(biz))
    }
}

/** With M-Pesa off, withdrawals are paid by hand. */
class AdminManualPayoutTest : AppHost() {
    /**
     * Reads the server's settings file and turns M-Pesa off. AppHost starts the server with these
     * settings instead of the file's.
     */
    override val settings: JSONObject = JSONObject(File("stubs/server/settings.json").readText())
        .apply { getJSONObject("mpesa").put("enabled", false) }

    @Test
    fun withdrawalsGetMarkPaid() {
        val biz = user("business", "0711000001", balance = 10_000)
        biz.call("POST", "/withdrawals", JSONObject().put("amount", 4_000).put("phone", "0755000111"))
        launch(admin())
        click("Money")
        click("Withdrawals")
        // Marking it paid removes both buttons, and the 4,000 stays taken: 10,000 − 4,000 = 6,000.
        waitFor("Mark paid")
        assertEquals(0, compose.onAllNodesWithText("Pay via M-Pesa").fetchSemanticsNodes().size)
        toast("Done") { click("Mark paid") }
        waitFor("Paid"); gone("Mark paid"); gone("Reject")
        assertEquals(6_000, biz.call("GET", "/wallet").getLong("wallet"))
    }
}
