// Stands in for the app's backend: an in-memory HTTP server on 127.0.0.1 with the routes and fields the app uses.
package com.dormetia.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale

/** A refused request: answered with [status] and `{"error": message}`. */
private class Fail(val status: Int, message: String) : Exception(message)

/** A finished answer: status, content type and body. */
private class Raw(val status: Int, val type: String, val bytes: ByteArray)

private class User(
    val id: Int, val role: String, val name: String, val phone: String, var password: String,
    val businessName: String = "", val location: String = "", val whatsapp: String = "", var status: String = "active",
) {
    var wallet = 0L
    var resetCode: String? = null
    val display get() = businessName.ifEmpty { name }
    fun json() = obj(
        "id" to id, "role" to role, "name" to name, "phone" to phone, "business_name" to businessName,
        "location" to location, "whatsapp" to whatsapp, "status" to status, "wallet" to wallet,
    )
}

private class Campaign(val id: Int, val owner: User, val createdAt: String) {
    var title = ""; var description = ""; var price = 0L; var commissionType = "percent"; var commissionValue = 0L
    var discountText = ""; var image = ""; var video = ""; var status = "active"
}

private class Promotion(val id: Int, val promoter: User, val campaign: Campaign, val code: String)
private class Click(val promotion: Promotion, val at: String)
private class Sale(val id: Int, val promotion: Promotion, val amount: Long, val commission: Long, val fee: Long, val note: String, val at: String)
private class ViewReport(val id: Int, val promotion: Promotion, val views: Long, val proof: String, val at: String) {
    var status = "pending"; var paid = 0L
}
private class Tx(val user: User, val type: String, val amount: Long, val description: String, val at: String)

private class Deposit(val id: Int, val user: User, val method: String, val amount: Long, val at: String) {
    var channel = ""; var ref = ""; var paidAt = ""; var payerName = ""; var note = ""; var receipt = ""; var phone = ""
    var status = "pending"; var reason = ""
    fun json() = obj(
        "id" to id, "method" to method, "channel" to channel, "amount" to amount, "ref" to ref, "paid_at" to paidAt,
        "payer_name" to payerName, "note" to note, "receipt" to receipt, "phone" to phone, "status" to status,
        "reason" to reason, "created_at" to at, "business_name" to user.display, "name" to user.name,
    )
}

private class Withdrawal(val id: Int, val user: User, val amount: Long, val phone: String, val at: String) {
    var status = "pending"; var reason = ""; var ref = ""
    fun json() = obj(
        "id" to id, "amount" to amount, "phone" to phone, "status" to status, "reason" to reason, "ref" to ref,
        "created_at" to at, "name" to user.display, "role" to user.role,
    )
}

/** One request: method, path segments, query, body and the headers to answer with. */
private class Call(val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val parts = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
    val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val bytes: ByteArray = ex.requestBody.readBytes()
    val body: JSONObject by lazy {
        val s = String(bytes, Charsets.UTF_8).trim()
        if (s.isEmpty()) JSONObject() else JSONObject(s)
    }
    val sid: String? = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
        .firstOrNull { it.startsWith("sid=") }?.substringAfter('=')?.ifEmpty { null }
    val answerHeaders = mutableMapOf<String, String>()
    var args = emptyList<String>()

    /** True when this call is [m] on [pattern], where `*` takes any one segment into [args]. */
    fun on(m: String, pattern: String): Boolean {
        val ps = pattern.split('/').filter { it.isNotEmpty() }
        if (m != method || ps.size != parts.size || ps.indices.any { ps[it] != "*" && ps[it] != parts[it] }) return false
        args = ps.indices.filter { ps[it] == "*" }.map { parts[it] }
        return true
    }

    fun id(i: Int = 0) = args[i].toIntOrNull() ?: throw Fail(404, "Not found")

    /** The share-link base, as the caller reached this server. */
    val origin get() = "http://" + (ex.requestHeaders.getFirst("Host") ?: "${ex.localAddress.hostString}:${ex.localAddress.port}")
}

private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in pairs) put(k, v ?: JSONObject.NULL) }
private fun arr(items: List<Any>) = JSONArray().apply { items.forEach { put(it) } }
private fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key, "").trim()
private fun phoneOf(s: String) = s.filter { it.isDigit() || it == '+' }
private fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** The backend with all its state in memory; [settings] holds what /config answers plus the admin account. */
class Backend(private val settings: JSONObject) {
    /** Billing stand-in: false = M-Pesa prompts and payouts answer unpaid. Only test code may set true. */
    @Volatile var mpesaPaid = false
    private var server: HttpServer? = null
    val port: Int get() = server?.address?.port ?: error("not started")

    private val random = SecureRandom()
    private val users = mutableListOf<User>()
    private val sessions = mutableMapOf<String, User>()
    private val campaigns = mutableListOf<Campaign>()
    private val promotions = mutableListOf<Promotion>()
    private val clicks = mutableListOf<Click>()
    private val sales = mutableListOf<Sale>()
    private val viewReports = mutableListOf<ViewReport>()
    private val txs = mutableListOf<Tx>()
    private val deposits = mutableListOf<Deposit>()
    private val withdrawals = mutableListOf<Withdrawal>()
    private val media = mutableMapOf<String, Raw>()
    private var hits = 0

    private val currency get() = settings.optString("currency", "TZS")
    private val feePercent get() = settings.optLong("platformFeePercent", 20)
    private val minWithdraw get() = settings.optLong("minWithdraw", 2000)
    private val mpesaOn get() = settings.optJSONObject("mpesa")?.optBoolean("enabled") == true

    init {
        settings.optJSONObject("admin")?.let { a ->
            users += User(1, "admin", a.optString("name", "Admin"), phoneOf(a.getString("phone")), a.getString("password"))
        }
    }

    fun start(port: Int): Backend {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            var headers = emptyMap<String, String>()
            val out = try {
                val c = Call(ex)
                val r = synchronized(this) { route(c) }
                headers = c.answerHeaders
                r as? Raw ?: jsonRaw(200, r as JSONObject)
            } catch (e: Fail) {
                jsonRaw(e.status, obj("error" to e.message))
            } catch (e: JSONException) {
                jsonRaw(400, obj("error" to "The request body is not valid JSON"))
            } catch (e: Exception) {
                jsonRaw(500, obj("error" to "Server error: ${e.message}"))
            }
            headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.set("Content-Type", out.type)
            ex.sendResponseHeaders(out.status, if (out.bytes.isEmpty()) -1 else out.bytes.size.toLong())
            if (out.bytes.isNotEmpty()) ex.responseBody.write(out.bytes)
        } finally {
            ex.close()
        }
    }

    private fun jsonRaw(status: Int, o: JSONObject) = Raw(status, "application/json; charset=utf-8", o.toString().toByteArray())

    private fun route(c: Call): Any = when {
        c.on("GET", "/config") -> JSONObject().also { o -> for (k in settings.keys()) if (k != "admin") o.put(k, settings.get(k)) }
        c.on("POST", "/hit") -> { hits++; obj("ok" to true, "hits" to hits) }
        c.on("POST", "/signup") -> signup(c)
        c.on("POST", "/login") -> login(c)
        c.on("POST", "/forgot") -> {
            users.firstOrNull { it.phone == phoneOf(c.body.text("phone")) && it.role != "admin" }?.let { sendCode(it) }
            obj("ok" to true)
        }
        c.on("POST", "/reset") -> resetPassword(c.body)
        c.on("POST", "/logout") -> {
            c.sid?.let { sessions.remove(it) }
            c.answerHeaders["Set-Cookie"] = "sid=; Path=/; Max-Age=0"
            obj("ok" to true)
        }
        c.on("GET", "/me") -> session(c)?.let { obj("user" to it.json()) } ?: JSONObject()
        c.on("GET", "/p/*") -> share(c)
        c.on("GET", "/media/*") -> media[c.args[0]] ?: throw Fail(404, "No such file")

        c.on("GET", "/biz/summary") -> bizSummary(c.user("business"))
        c.on("GET", "/biz/campaigns") -> c.user("business").let { u ->
            obj("campaigns" to arr(campaigns.filter { it.owner == u }.reversed().map { it.json() }))
        }
        c.on("POST", "/biz/campaigns") -> {
            val camp = Campaign(campaigns.size + 1, c.user("business"), now())
            saveCampaign(camp, c.body, true)
            campaigns += camp
            obj("campaign" to camp.json())
        }
        c.on("PATCH", "/biz/campaigns/*") -> {
            val u = c.user("business")
            val camp = campaigns.getOrNull(c.id() - 1)?.takeIf { it.owner == u } ?: throw Fail(404, "No such ad")
            saveCampaign(camp, c.body, false)
            obj("campaign" to camp.json())
        }
        c.on("POST", "/biz/videos") -> uploadVideo(c)
        c.on("GET", "/biz/code/*") || c.on("GET", "/biz/code") -> codeOf(c.user("business"), c.args.firstOrNull().orEmpty()).let { p ->
            obj(
                "code" to p.code, "promoter" to p.promoter.name, "campaign_id" to p.campaign.id, "title" to p.campaign.title,
                "price" to p.campaign.price, "commission_type" to p.campaign.commissionType,
                "commission_value" to p.campaign.commissionValue, "status" to p.campaign.status,
            )
        }
        c.on("POST", "/biz/sales") -> sell(c.user("business"), c.body)
        c.on("GET", "/biz/sales") -> c.user("business").let { u ->
            obj("sales" to arr(sales.filter { it.promotion.campaign.owner == u }.reversed().map { it.json() }))
        }
        c.on("POST", "/biz/deposits") -> manualDeposit(c.user("business"), c.body)
        c.on("POST", "/biz/deposits/mpesa") -> mpesaDeposit(c.user("business"), c.body)
        c.on("GET", "/biz/deposits/*") -> {
            val u = c.user("business")
            val d = deposits.getOrNull(c.id() - 1)?.takeIf { it.user == u } ?: throw Fail(404, "No such top-up")
            obj("deposit" to d.json())
        }

        c.on("GET", "/promo/summary") -> promoSummary(c.user("promoter"))
        c.on("GET", "/promo/promotions") -> c.user("promoter").let { u ->
            obj("promotions" to arr(promotions.filter { it.promoter == u }.reversed().map { it.json(c) }))
        }
        c.on("GET", "/promo/campaigns") -> c.user("promoter").let { u ->
            obj("campaigns" to arr(campaigns.filter { it.open }.reversed().map { a ->
                a.json().put("my_code", promotions.firstOrNull { it.promoter == u && it.campaign == a }?.code ?: "")
            }))
        }
        c.on("POST", "/promo/campaigns/*/join") -> join(c, c.user("promoter"))
        c.on("POST", "/promo/promotions/*/views") -> reportViews(c, c.user("promoter"))

        c.on("GET", "/wallet") -> c.user().let { u ->
            obj("wallet" to u.wallet, "transactions" to arr(txs.filter { it.user == u }.reversed().map {
                obj("type" to it.type, "amount" to it.amount, "description" to it.description, "created_at" to it.at)
            }))
        }
        c.on("POST", "/withdrawals") -> withdraw(c.user("business", "promoter"), c.body)

        c.on("GET", "/admin/summary") -> { c.user("admin"); adminSummary() }
        c.on("GET", "/admin/users") -> { c.user("admin"); adminUsers(c.query["role"].orEmpty()) }
        c.on("PATCH", "/admin/users/*") -> { c.user("admin"); setStatus(c.id(), c.body.text("status")) }
        c.on("POST", "/admin/users/*/reset") -> {
            c.user("admin")
            sendCode(users.getOrNull(c.id() - 1)?.takeIf { it.role != "admin" } ?: throw Fail(404, "No such user"))
            obj("ok" to true)
        }
        c.on("GET", "/admin/deposits") -> { c.user("admin"); obj("deposits" to arr(deposits.reversed().map { it.json() })) }
        c.on("GET", "/admin/withdrawals") -> { c.user("admin"); obj("withdrawals" to arr(withdrawals.reversed().map { it.json() })) }
        c.on("POST", "/admin/deposits/*") -> { c.user("admin"); depositAction(c.id(), c.body.text("action")) }
        c.on("POST", "/admin/withdrawals/*") -> { c.user("admin"); withdrawalAction(c.id(), c.body.text("action")) }
        else -> throw Fail(404, "No such route: ${c.method} ${c.ex.requestURI.path}")
    }

    // ── sessions ──────────────────────────────────────────────────────────────

    private fun session(c: Call) = c.sid?.let { sessions[it] }?.takeIf { it.status != "blocked" }

    /** The signed-in user, who must have one of [roles] when any are given. */
    private fun Call.user(vararg roles: String): User {
        val u = session(this) ?: throw Fail(401, "Please log in first")
        if (roles.isNotEmpty() && u.role !in roles) throw Fail(403, "Your account can't do this")
        return u
    }

    private fun signIn(c: Call, u: User): JSONObject {
        val sid = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sessions[sid] = u
        c.answerHeaders["Set-Cookie"] = "sid=$sid; Path=/; HttpOnly"
        return obj("user" to u.json())
    }

    private fun signup(c: Call): JSONObject {
        val b = c.body
        val role = b.text("role")
        val phone = phoneOf(b.text("phone"))
        val password = b.optString("password", "")
        if (role != "business" && role != "promoter") throw Fail(400, "Choose business or promoter")
        if (b.text("name").isEmpty()) throw Fail(400, "Enter your name")
        if (role == "business" && b.text("business_name").isEmpty()) throw Fail(400, "Enter the business name")
        if (phone.length < 9) throw Fail(400, "Enter a valid phone number")
        checkPassword(password)
        if (users.any { it.phone == phone }) throw Fail(409, "This phone number already has an account")
        val u = User(
            users.size + 1, role, b.text("name"), phone, password,
            if (role == "business") b.text("business_name") else "", b.text("location"), phoneOf(b.text("whatsapp")),
            if (role == "business") "pending" else "active",
        )
        users += u
        return signIn(c, u)
    }

    private fun login(c: Call): JSONObject {
        val phone = phoneOf(c.body.text("phone"))
        val u = users.firstOrNull { it.phone == phone && it.password == c.body.optString("password", "") }
            ?: throw Fail(401, "Wrong phone number or password")
        if (u.status == "blocked") throw Fail(403, "This account is blocked. Contact the admin.")
        return signIn(c, u)
    }

    private fun checkPassword(password: String) {
        if (password.length < 4) throw Fail(400, "The password needs at least 4 characters")
    }

    /** Stores a fresh 6-digit reset code. This stand-in sends no SMS: it prints the message on its console. */
    private fun sendCode(u: User) {
        u.resetCode = (100000 + random.nextInt(900000)).toString()
        println("SMS to ${u.phone}: ${u.resetCode}")
    }

    /** Sets a new password when the code matches the one sent; the code is then spent. */
    private fun resetPassword(b: JSONObject): JSONObject {
        val u = users.firstOrNull { it.phone == phoneOf(b.text("phone")) }
        if (u?.resetCode == null || u.resetCode != b.text("code")) throw Fail(400, "Wrong or expired code")
        val password = b.optString("password", "")
        checkPassword(password)
        u.password = password
        u.resetCode = null
        return obj("ok" to true)
    }

    // ── campaigns and promotions ──────────────────────────────────────────────

    /** Promoters see active ads of approved businesses that have money to pay commission. */
    private val Campaign.open get() = status == "active" && owner.status == "active" && owner.wallet > 0

    private fun Campaign.json() = obj(
        "id" to id, "kind" to "sale", "title" to title, "description" to description, "price" to price,
        "commission_type" to commissionType, "commission_value" to commissionValue, "discount_text" to discountText,
        "image" to image, "video" to video, "status" to status, "business_name" to owner.display,
        "location" to owner.location, "created_at" to createdAt,
        "promoters" to promotions.count { it.campaign == this },
        "clicks" to clicks.count { it.promotion.campaign == this },
        "sales" to sales.count { it.promotion.campaign == this },
    )

    /** Creates ([isNew]) or edits [a] from [b]; an edit changes only the fields present, and a null image keeps it. */
    private fun saveCampaign(a: Campaign, b: JSONObject, isNew: Boolean) {
        fun has(k: String) = isNew || b.has(k)
        val title = if (has("title")) b.text("title") else a.title
        val type = if (has("commission_type")) b.text("commission_type").ifEmpty { "percent" } else a.commissionType
        val value = if (has("commission_value")) b.optLong("commission_value") else a.commissionValue
        val price = if (has("price")) b.optLong("price") else a.price
        val video = if (b.has("video")) b.text("video") else a.video
        val status = if (b.has("status")) b.text("status") else a.status
        if (title.isEmpty()) throw Fail(400, "Enter the product or service")
        if (type != "percent" && type != "fixed") throw Fail(400, "The commission is a percentage or a fixed amount")
        if (value <= 0) throw Fail(400, "Enter a commission greater than 0")
        if (type == "percent" && value > 100) throw Fail(400, "A percentage commission can't be more than 100")
        if (price < 0) throw Fail(400, "The price can't be negative")
        if (video.isNotEmpty() && media[video.removePrefix("/media/")] == null) throw Fail(400, "Upload the video first")
        if (status != "active" && status != "paused") throw Fail(400, "An ad is active or paused")
        a.title = title; a.commissionType = type; a.commissionValue = value; a.price = price; a.video = video; a.status = status
        if (has("description")) a.description = b.text("description")
        if (has("discount_text")) a.discountText = b.text("discount_text")
        if (b.text("image").isNotEmpty()) a.image = b.text("image")
    }

    private fun uploadVideo(c: Call): JSONObject {
        c.user("business")
        val type = c.ex.requestHeaders.getFirst("Content-Type").orEmpty().substringBefore(';').trim()
        val ext = mapOf("video/mp4" to "mp4", "video/webm" to "webm", "video/quicktime" to "mov")[type]
            ?: throw Fail(400, "Video must be MP4, WEBM or MOV")
        if (c.bytes.isEmpty()) throw Fail(400, "The video is empty")
        if (c.bytes.size > 16 * 1024 * 1024) throw Fail(413, "Video is too large (max 16MB)")
        val name = "video-${media.size + 1}.$ext"
        media[name] = Raw(200, type, c.bytes)
        return obj("url" to "/media/$name")
    }

    private fun newCode(): String {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val code = (1..6).map { letters[random.nextInt(letters.length)] }.joinToString("")
            if (promotions.none { it.code == code }) return code
        }
    }

    private fun join(c: Call, u: User): JSONObject {
        val a = campaigns.getOrNull(c.id() - 1) ?: throw Fail(404, "No such ad")
        val p = promotions.firstOrNull { it.promoter == u && it.campaign == a } ?: run {
            if (!a.open) throw Fail(400, "This ad is not open for promotion right now")
            Promotion(promotions.size + 1, u, a, newCode()).also { promotions += it }
        }
        return obj("code" to p.code, "link" to "${c.origin}/p/${p.code}", "promotion" to p.json(c))
    }

    private fun Promotion.json(c: Call): JSONObject {
        val mine = sales.filter { it.promotion == this }
        val reports = viewReports.filter { it.promotion == this }
        return campaign.json().put("id", id).put("campaign_id", campaign.id).put("code", code)
            .put("link", "${c.origin}/p/$code")
            .put("clicks", clicks.count { it.promotion == this }).put("sales", mine.size)
            .put("earned", mine.sumOf { it.commission })
            .put("views", reports.filter { it.status == "approved" }.sumOf { it.views })
            .put("views_pending", reports.filter { it.status == "pending" }.sumOf { it.views })
            .put("views_earned", reports.sumOf { it.paid })
    }

    /** The share link: counts a click and shows the ad with the code to mention. */
    private fun share(c: Call): Raw {
        val p = promotions.firstOrNull { it.code == c.args[0].uppercase() } ?: throw Fail(404, "This link is not valid")
        clicks += Click(p, now())
        val a = p.campaign
        val lines = listOfNotNull(
            a.owner.display + if (a.owner.location.isNotEmpty()) " · ${a.owner.location}" else "",
            if (a.price > 0) money(a.price) else null,
            a.discountText.ifEmpty { null },
            a.description.ifEmpty { null },
            "Mention code: ${p.code}",
            a.owner.whatsapp.ifEmpty { a.owner.phone }.let { "Order on WhatsApp: $it" },
        )
        val img = if (a.image.startsWith("data:image/") || a.image.startsWith("/media/")) "<img src=\"${esc(a.image)}\" style=\"max-width:100%\">" else ""
        val html = "<!doctype html><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
            "<title>${esc(a.title)}</title>$img<h1>${esc(a.title)}</h1>" + lines.joinToString("") { "<p>${esc(it)}</p>" }
        return Raw(200, "text/html; charset=utf-8", html.toByteArray())
    }

    private fun reportViews(c: Call, u: User): JSONObject {
        val p = promotions.getOrNull(c.id() - 1)?.takeIf { it.promoter == u } ?: throw Fail(404, "No such promotion")
        val views = c.body.optLong("views")
        if (views <= 0) throw Fail(400, "Enter the number of views")
        if (c.body.text("proof").isEmpty()) throw Fail(400, "Upload a screenshot of your status views")
        // Waits for the admin: this app has no admin action on view reports, so it stays "waiting".
        val r = ViewReport(viewReports.size + 1, p, views, c.body.text("proof"), now())
        viewReports += r
        return obj("ok" to true, "id" to r.id, "status" to r.status)
    }

    // ── sales and money ───────────────────────────────────────────────────────

    private fun money(n: Long) = "$currency " + String.format(Locale.ROOT, "%,d", n)

    /** Moves [amount] into (or out of, when negative) [u]'s wallet and records it. */
    private fun tx(u: User, type: String, amount: Long, description: String) {
        u.wallet += amount
        txs += Tx(u, type, amount, description, now())
    }

    private fun codeOf(u: User, code: String) =
        promotions.firstOrNull { it.code == code.trim().uppercase() && it.campaign.owner == u }
            ?: throw Fail(404, "None of your ads has the code ${code.trim().uppercase()}")

    private fun Sale.json() = obj(
        "id" to id, "title" to promotion.campaign.title, "promoter" to promotion.promoter.name, "code" to promotion.code,
        "amount" to amount, "commission" to commission, "fee" to fee, "note" to note, "created_at" to at,
    )

    private fun sell(u: User, b: JSONObject): JSONObject {
        val p = codeOf(u, b.text("code"))
        val amount = b.optLong("amount")
        if (amount <= 0) throw Fail(400, "Enter an amount greater than 0")
        val a = p.campaign
        val commission = if (a.commissionType == "percent") Math.round(a.commissionValue * amount / 100.0) else a.commissionValue
        val fee = Math.round(feePercent * commission / 100.0)
        if (u.wallet < commission + fee) {
            throw Fail(400, "Your balance ${money(u.wallet)} can't cover the commission and fee ${money(commission + fee)}. Top up first.")
        }
        val s = Sale(sales.size + 1, p, amount, commission, fee, b.text("note"), now())
        sales += s
        tx(u, "commission_paid", -commission, "${a.title} · ${p.promoter.name} · ${p.code}")
        if (fee > 0) tx(u, "platform_fee", -fee, "${a.title} · ${p.code}")
        tx(p.promoter, "commission", commission, "${a.title} · ${p.code}")
        return obj("commission" to commission, "fee" to fee, "sale" to s.json())
    }

    private fun manualDeposit(u: User, b: JSONObject): JSONObject {
        val amount = b.optLong("amount")
        if (amount <= 0) throw Fail(400, "Enter the amount you paid")
        val receipt = b.text("receipt")
        if (!receipt.startsWith("data:image/") || ',' !in receipt) throw Fail(400, "Upload a photo of the receipt")
        val d = Deposit(deposits.size + 1, u, "manual", amount, now())
        val bytes = try { Base64.getMimeDecoder().decode(receipt.substringAfter(',')) } catch (e: IllegalArgumentException) {
            throw Fail(400, "The receipt photo could not be read")
        }
        val type = receipt.substringAfter("data:").substringBefore(';')
        val name = "receipt-${d.id}." + (if (type == "image/png") "png" else "jpg")
        media[name] = Raw(200, type, bytes)
        d.channel = b.text("channel"); d.ref = b.text("ref"); d.paidAt = b.text("paid_at"); d.payerName = b.text("payer_name")
        d.note = b.text("note"); d.receipt = "/media/$name"
        deposits += d
        return obj("ok" to true, "id" to d.id, "deposit" to d.json())
    }

    /** An M-Pesa prompt: the billing stand-in answers unpaid unless [mpesaPaid]. */
    private fun mpesaDeposit(u: User, b: JSONObject): JSONObject {
        if (!mpesaOn) throw Fail(400, "M-Pesa top-ups are turned off. Use the manual top-up.")
        val amount = b.optLong("amount")
        if (amount <= 0) throw Fail(400, "Enter an amount greater than 0")
        val phone = phoneOf(b.text("phone"))
        if (phone.length < 9) throw Fail(400, "Enter the M-Pesa number")
        val d = Deposit(deposits.size + 1, u, "mpesa", amount, now())
        d.phone = phone
        deposits += d
        if (mpesaPaid) {
            d.status = "approved"
            d.ref = newCode() + newCode().take(4)
            tx(u, "deposit", amount, "M-Pesa ${d.ref}")
        } else {
            d.status = "failed"
            d.reason = "No payment was received for this M-Pesa prompt"
        }
        return obj("id" to d.id, "status" to d.status)
    }

    private fun withdraw(u: User, b: JSONObject): JSONObject {
        val amount = b.optLong("amount")
        val phone = phoneOf(b.text("phone"))
        if (amount < minWithdraw) throw Fail(400, "The minimum withdrawal is ${money(minWithdraw)}")
        if (amount > u.wallet) throw Fail(400, "You can't withdraw more than your balance ${money(u.wallet)}")
        if (phone.length < 9) throw Fail(400, "Enter the M-Pesa number")
        val w = Withdrawal(withdrawals.size + 1, u, amount, phone, now())
        withdrawals += w
        tx(u, "withdraw", -amount, "To $phone")
        // Payouts go out when the admin acts; none is automatic here.
        return obj("ok" to true, "id" to w.id, "auto" to false)
    }

    private fun depositAction(id: Int, action: String): JSONObject {
        val d = deposits.getOrNull(id - 1) ?: throw Fail(404, "No such top-up")
        if (d.status != "pending") throw Fail(400, "This top-up was already handled")
        if (d.method == "mpesa") throw Fail(400, "M-Pesa top-ups confirm themselves")
        when (action) {
            "approve" -> {
                d.status = "approved"
                val channel = settings.optJSONObject("payChannels")?.optString(d.channel, d.channel) ?: d.channel
                tx(d.user, "deposit", d.amount, "$channel ${d.ref}".trim())
            }
            "reject" -> d.status = "rejected"
            else -> throw Fail(400, "Unknown action: $action")
        }
        return obj("ok" to true, "deposit" to d.json())
    }

    private fun withdrawalAction(id: Int, action: String): JSONObject {
        val w = withdrawals.getOrNull(id - 1) ?: throw Fail(404, "No such withdrawal")
        if (w.status != "pending") throw Fail(400, "This withdrawal was already handled")
        when (action) {
            "paid" -> w.status = "paid"
            "reject" -> {
                w.status = "rejected"
                tx(w.user, "refund", w.amount, "Withdrawal #${w.id} rejected")
            }
            "mpesa" -> {
                if (!mpesaOn) throw Fail(400, "M-Pesa payouts are turned off")
                // The billing stand-in sends no money unless a test marks M-Pesa as paying.
                if (!mpesaPaid) {
                    w.reason = "M-Pesa payout not sent"
                    throw Fail(400, "The M-Pesa payout was not sent. Nothing left the account.")
                }
                w.status = "paid"; w.reason = ""; w.ref = newCode() + newCode().take(4)
            }
            else -> throw Fail(400, "Unknown action: $action")
        }
        return obj("ok" to true, "withdrawal" to w.json())
    }

    // ── summaries ─────────────────────────────────────────────────────────────

    /** The last 14 days, oldest first, counting the clicks and sales stamped on each day. */
    private fun daily(clickTimes: List<String>, saleTimes: List<String>) = arr((13 downTo 0).map { back ->
        val day = LocalDate.now().minusDays(back.toLong()).toString()
        obj("day" to day, "clicks" to clickTimes.count { it.startsWith(day) }, "sales" to saleTimes.count { it.startsWith(day) })
    })

    private fun bizSummary(u: User): JSONObject {
        val mine = sales.filter { it.promotion.campaign.owner == u }
        val myClicks = clicks.filter { it.promotion.campaign.owner == u }
        val top = mine.groupBy { it.promotion }.entries.sortedByDescending { e -> e.value.sumOf { it.amount } }.take(10).map { (p, ss) ->
            obj("name" to p.promoter.name, "code" to p.code, "title" to p.campaign.title, "revenue" to ss.sumOf { it.amount }, "sales" to ss.size)
        }
        return obj(
            "status" to u.status, "wallet" to u.wallet, "sales" to mine.size, "revenue" to mine.sumOf { it.amount },
            "cost" to mine.sumOf { it.commission + it.fee }, "clicks" to myClicks.size,
            "daily" to daily(myClicks.map { it.at }, mine.map { it.at }), "top" to arr(top),
        )
    }

    private fun promoSummary(u: User): JSONObject {
        val mine = sales.filter { it.promotion.promoter == u }
        val myClicks = clicks.filter { it.promotion.promoter == u }
        val reports = viewReports.filter { it.promotion.promoter == u }
        return obj(
            "wallet" to u.wallet, "earned" to mine.sumOf { it.commission } + reports.sumOf { it.paid },
            "sales" to mine.size, "clicks" to myClicks.size,
            "views" to reports.filter { it.status == "approved" }.sumOf { it.views },
            "views_pending" to reports.filter { it.status == "pending" }.sumOf { it.views },
            "conversion" to if (myClicks.isEmpty()) 0.0 else mine.size * 100.0 / myClicks.size,
            "daily" to daily(myClicks.map { it.at }, mine.map { it.at }),
        )
    }

    private fun adminSummary() = obj(
        "pendingBusinesses" to users.count { it.role == "business" && it.status == "pending" },
        "pendingDeposits" to deposits.count { it.status == "pending" },
        "pendingWithdrawals" to withdrawals.count { it.status == "pending" },
        "platformEarnings" to sales.sumOf { it.fee }, "revenue" to sales.sumOf { it.amount },
        "commissions" to sales.sumOf { it.commission }, "sales" to sales.size, "clicks" to clicks.size,
        "businesses" to users.count { it.role == "business" }, "promoters" to users.count { it.role == "promoter" },
        "daily" to daily(clicks.map { it.at }, sales.map { it.at }),
    )

    private fun adminUsers(role: String): JSONObject {
        if (role.isNotEmpty() && role != "business" && role != "promoter") throw Fail(400, "Unknown role: $role")
        return obj("users" to arr(users.filter { it.role != "admin" && (role.isEmpty() || it.role == role) }.map { u ->
            val mine: (Promotion) -> Boolean = { if (u.role == "business") it.campaign.owner == u else it.promoter == u }
            u.json().put("clicks", clicks.count { mine(it.promotion) }).put("sales", sales.count { mine(it.promotion) })
        }))
    }

    private fun setStatus(id: Int, status: String): JSONObject {
        val u = users.getOrNull(id - 1)?.takeIf { it.role != "admin" } ?: throw Fail(404, "No such user")
        if (status != "active" && status != "blocked") throw Fail(400, "A user is active or blocked")
        u.status = status
        if (status == "blocked") sessions.values.removeAll { it == u }
        return obj("user" to u.json())
    }
}

/** Starts the stand-in on 127.0.0.1:[port] (0 = a free port) with the settings in [settingsFile]. */
fun startServer(port: Int, settingsFile: File = File("stubs/server/settings.json")): Backend =
    Backend(JSONObject(settingsFile.readText())).start(port)

/** Arguments: <port> [settings.json]. Prints the address and runs until killed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: error("usage: <port> [settings.json]")
    val backend = args.getOrNull(1)?.let { startServer(port, File(it)) } ?: startServer(port)
    println("Server stand-in listening on http://127.0.0.1:${backend.port}")
    Thread.currentThread().join()
}
