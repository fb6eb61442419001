/*
 * Translates interface text by using the English source string itself as the lookup key. The
 * Swahili table is consulted only when the language code is "sw"; any other case leaves the string
 * in English. Named placeholders written as {name} are then filled from caller-supplied pairs.
 * Compose code reaches the active translator through LocalI18n, whose default is a Swahili
 * translator. A key must match the caller's English literal exactly, including punctuation, curly
 * apostrophes, dashes and emoji. If that literal changes without its entry here, the text falls
 * back to the new English, even in Swahili mode.
 */
package com.dormetia.app.data

import androidx.compose.runtime.compositionLocalOf

/** Translator keyed by English source strings; Swahili comes from [SW]. */
class I18n(val lang: String) {
    /**
     * Returns the text for one source string, looked up first and filled in second. For example,
     * with lang "sw", t("{n} top-ups waiting", "n" to 3) finds "malipo {n} ya salio yanasubiri"
     * and yields "malipo 3 ya salio yanasubiri". This shows why placeholders are named rather than
     * positional: Swahili moves the number to a different place in the sentence. Values may be any
     * type, because each one is turned into text with toString(). No caching is done, so every
     * call repeats the map lookup and the replacements.
     */
    fun t(s: String, vararg vars: Pair<String, Any?>): String {
        // Only the exact lowercase code "sw" selects Swahili. Codes such as "en", "SW" or an empty
        // string all keep the English source. When Swahili is selected but the key has no entry,
        // the Elvis falls back to the English string, so untranslated text still shows instead of
        // a blank.
        var r = if (lang == "sw") SW[s] ?: s else s
        // Substitution runs after the lookup, so it fills the placeholders of whichever template
        // was chosen. Each pair replaces every occurrence of "{key}" with the value's text. For
        // example, t("{v}% of sale", "v" to 10) gives "10% ya mauzo" in Swahili and "10% of sale"
        // otherwise. Pairs are applied in the order given. A value that itself contains "{x}" text
        // can therefore be rewritten by a later pair named x. A placeholder with no matching pair
        // stays in the output with its braces. A pair whose name is absent changes nothing. With
        // no pairs, the loop is skipped.
        for ((k, v) in vars) r = r.replace("{$k}", v.toString())
        // The result is a new string. The map and the caller's arguments are never modified.
        return r
    }

    /**
     * Because the table lives in the companion, all I18n instances share one map. It is built
     * once, when the companion is first initialized. Creating a fresh I18n for a language switch
     * or a recomposition therefore costs only the object, not the whole dictionary.
     */
    companion object {
        /**
         * Keys are the English texts passed to t, and values are their Swahili forms. A value must
         * keep every {name} placeholder of its key, though it may move them. Otherwise the
         * substitution step leaves that argument out of the Swahili text. Some values equal their
         * keys, such as "Admin", "Auto", "Clicks" and "Views". Looking those up returns the same
         * text as the English fallback. When a key appears more than once, mapOf keeps the last
         * pair for it. The repeated keys here ("Copy", "Copied", "Note (optional)", "New ad")
         * carry the same value each time, so lookups give the same result.
         */
        val SW: Map<String, String> = mapOf(
            "Log in" to "Ingia",
            "Sign up" to "Jisajili",
            "Log out" to "Toka",
            "Settings" to "Mipangilio",
            "You earn {m} for every 100 views once the admin accepts your report." to "Unapata {m} kwa kila views 100 admin akikubali ripoti yako.",
            "Forgot password?" to "Umesahau password?",
            "Reset your password" to "Badilisha password yako",
            "Enter your phone number. We will send you a 6-digit code by SMS." to "Weka namba yako ya simu. Tutakutumia code ya tarakimu 6 kwa SMS.",
            "Send code" to "Tuma code",
            "If {p} is registered, a code is on its way by SMS." to "Kama {p} imesajiliwa, code inakuja kwa SMS.",
            "Code from SMS" to "Code kutoka SMS",
            "New password" to "Password mpya",
            "Change password" to "Badilisha password",
            "Didn't get it? Send again" to "Hujaipata? Tuma tena",
            "Back to log in" to "Rudi kuingia",
            "Password changed" to "Password imebadilishwa",
            "Reset code" to "Code ya password",
            "Reset code sent by SMS" to "Code imetumwa kwa SMS",
            "Cancel" to "Ghairi",
            "Save" to "Hifadhi",
            "Submit" to "Tuma",
            "Retry" to "Jaribu tena",
            "Done" to "Imefanyika",
            "None yet" to "Hakuna bado",
            "Business" to "Biashara",
            "Promoter" to "Mtangazaji",
            "Admin" to "Admin",
            "Active" to "Hai",
            "Pending" to "Inasubiri",
            "Blocked" to "Imezuiwa",
            "Paused" to "Imesimamishwa",
            "Approved" to "Imekubaliwa",
            "Rejected" to "Imekataliwa",
            "Paid" to "Imelipwa",
            "{v}% of sale" to "{v}% ya mauzo",
            "{v} per sale" to "{v} kwa kila mauzo",
            "Appearance" to "Mwonekano",
            "Auto" to "Auto",
            "Light" to "Mwanga",
            "Dark" to "Giza",
            "Language" to "Lugha",
            "Server address" to "Anwani ya server",
            "Emulator: http://10.0.2.2:3000 · Phone: your computer's IP, e.g. http://192.168.1.20:3000" to "Emulator: http://10.0.2.2:3000 · Simu: IP ya kompyuta yako, mf. http://192.168.1.20:3000",
            "Turn your WhatsApp Status views into money" to "Geuza views za WhatsApp Status kuwa pesa",
            "Businesses post ads. Promoters share them on their status. Each sale through a promoter's code pays commission instantly." to "Biashara zinaweka matangazo. Watangazaji wanayaweka kwenye status. Kila mauzo kupitia code ya mtangazaji yanalipa commission papo hapo.",
            "Welcome back" to "Karibu tena",
            "Phone number" to "Namba ya simu",
            "Password" to "Password",
            "Create an account" to "Fungua akaunti",
            "Your name" to "Jina lako",
            "Business name" to "Jina la biashara",
            "Business WhatsApp (optional)" to "WhatsApp ya biashara (si lazima)",
            "Location (optional)" to "Mahali (si lazima)",
            "Have an account? Log in" to "Una akaunti? Ingia",
            "No account? Sign up" to "Huna akaunti? Jisajili",
            "Business accounts are approved by the admin before promoters can see their ads." to "Akaunti za biashara zinathibitishwa na admin kabla watangazaji hawajaona matangazo.",
            "Home" to "Nyumbani",
            "Ads" to "Matangazo",
            "Confirm" to "Thibitisha",
            "Wallet" to "Pochi",
            "Find" to "Tafuta",
            "Users" to "Watumiaji",
            "Money" to "Fedha",
            "Hello, {n}" to "Habari, {n}",
            "Balance" to "Salio",
            "Sales" to "Mauzo",
            "Revenue" to "Mapato",
            "Commission cost" to "Gharama ya commission",
            "Clicks" to "Clicks",
            "Promoters" to "Watangazaji",
            "Last 14 days" to "Siku 14 zilizopita",
            "Conversion" to "Conversion",
            "of clicks became sales" to "ya clicks zimekuwa mauzo",
            "Top promoters" to "Watangazaji bora",
            "Total earned" to "Umepata jumla",
            "Views" to "Views",
            "Platform earnings" to "Mapato ya jukwaa",
            "Sales value" to "Thamani ya mauzo",
            "Commissions paid" to "Commission zilizolipwa",
            "Businesses" to "Biashara",
            "Active ads" to "Matangazo hai",
            "Your account is waiting for admin approval." to "Akaunti yako inasubiri kuthibitishwa na admin.",
            "No balance: promoters can't see your ads until you top up." to "Huna salio: watangazaji hawaoni matangazo yako mpaka uongeze salio.",
            "Tip: post only 1–2 ads a day. People mute statuses full of ads." to "Ushauri: weka tangazo 1–2 tu kwa siku. Watu wanamute status yenye matangazo mengi.",
            "{n} businesses waiting for approval" to "biashara {n} zinasubiri kuthibitishwa",
            "{n} top-ups waiting" to "malipo {n} ya salio yanasubiri",
            "{n} withdrawal requests" to "maombi {n} ya kutoa pesa",
            "My ads" to "Matangazo yangu",
            "New ad" to "Tangazo jipya",
            "Edit ad" to "Hariri tangazo",
            "Edit" to "Hariri",
            "Pause" to "Simamisha",
            "Resume" to "Washa",
            "{p} promoters · {c} clicks · {s} sales" to "watangazaji {p} · clicks {c} · mauzo {s}",
            "Product / service" to "Bidhaa / huduma",
            "Description" to "Maelezo",
            "Price ({c})" to "Bei ({c})",
            "Percentage" to "Asilimia",
            "Fixed amount" to "Kiasi maalum",
            "Commission" to "Commission",
            "Customer offer (optional)" to "Ofa kwa mteja (si lazima)",
            "Choose image" to "Chagua picha",
            "Change image" to "Badilisha picha",
            "Platform fee: {f}% on top of each commission." to "Ada ya jukwaa: {f}% juu ya kila commission.",
            "Ad saved" to "Tangazo limehifadhiwa",
            "No ads yet. Tap + to create one." to "Bado hakuna matangazo. Bonyeza + kuunda.",
            "Confirm a sale" to "Thibitisha mauzo",
            "Enter the promoter's code the customer gave you. The commission is paid from your balance instantly." to "Weka code ya mtangazaji aliyokupa mteja. Commission inalipwa kutoka salio lako papo hapo.",
            "Promoter code" to "Code ya mtangazaji",
            "Check code" to "Hakiki code",
            "Amount paid ({c})" to "Kiasi kilicholipwa ({c})",
            "Note (optional)" to "Maelezo (si lazima)",
            "{t} · promoter {p}" to "{t} · mtangazaji {p}",
            "Promoter gets {c} · fee {f} · total {t}" to "Mtangazaji anapata {c} · ada {f} · jumla {t}",
            "Confirm and pay" to "Thibitisha na lipa",
            "Sale confirmed. {c} paid to the promoter" to "Mauzo yamethibitishwa. {c} amelipwa mtangazaji",
            "Recent sales" to "Mauzo ya karibuni",
            "Promoting" to "Ninayotangaza",
            "You earn {c}" to "Unapata {c}",
            "Your code" to "Code yako",
            "Share to WhatsApp" to "Shiriki WhatsApp",
            "Copy" to "Nakili",
            "Copied" to "Imenakiliwa",
            "Report views" to "Ripoti views",
            "Number of views" to "Idadi ya views",
            "Report sent" to "Ripoti imetumwa",
            "Order here 👉" to "Agiza hapa 👉",
            "Mention code:" to "Taja code:",
            "{c} clicks · {s} sales · {v} views" to "clicks {c} · mauzo {s} · views {v}",
            "You haven't picked an ad yet." to "Bado hujachukua tangazo.",
            "Available ads" to "Matangazo yanayopatikana",
            "Promote this ad" to "Chukua tangazo hili",
            "You got code {c}" to "Umepata code {c}",
            "No ads right now." to "Hakuna matangazo kwa sasa.",
            "{s} sales so far" to "mauzo {s} hadi sasa",
            "Top up" to "Ongeza salio",
            "Send M-Pesa to the {n} number, then enter the transaction ID. The admin confirms it." to "Tuma M-Pesa kwa namba ya {n}, kisha weka namba ya muamala. Admin atathibitisha.",
            "Amount" to "Kiasi",
            "M-Pesa transaction ID" to "Namba ya muamala (M-Pesa)",
            "Withdraw" to "Toa pesa",
            "Minimum {m}" to "Kiwango cha chini {m}",
            "M-Pesa (instant)" to "M-Pesa (papo hapo)",
            "I already paid" to "Nimeshalipa",
            "Pay" to "Lipa",
            "to one of these accounts:" to "kwenye mojawapo ya akaunti hizi:",
            "Fill in the payment details" to "Jaza maelezo ya malipo",
            "and upload the receipt. The admin checks it, then your balance is topped up." to "na upakie risiti. Admin atakagua, kisha salio lako litaongezwa.",
            "How you paid" to "Njia ya malipo",
            "Amount paid" to "Kiasi ulicholipa",
            "Transaction ID / reference" to "Namba ya muamala / kumbukumbu",
            "Date you paid" to "Tarehe uliyolipa",
            "Name of the person who paid" to "Jina la aliyelipa",
            "Upload receipt" to "Pakia risiti",
            "Change receipt" to "Badilisha risiti",
            "Note (optional)" to "Maelezo (si lazima)",
            "Send for confirmation" to "Tuma ikaguliwe",
            "Sending..." to "Inatuma...",
            "Upload a photo of the receipt" to "Pakia picha ya risiti",
            "Sent, waiting for the admin" to "Imetumwa, inasubiri admin",
            "Copy" to "Nakili",
            "Copied" to "Imenakiliwa",
            "Name:" to "Jina:",
            "Bank" to "Benki",
            "Other" to "Nyingine",
            "The admin has not added payment accounts yet. Contact the admin for where to pay." to "Admin bado hajaweka akaunti za malipo. Wasiliana na admin kujua ulipe wapi.",
            "M-Pesa number" to "Namba ya M-Pesa",
            "Request sent" to "Ombi limetumwa",
            "History" to "Historia",
            "Top-up" to "Kuweka salio",
            "Commission paid" to "Commission (imelipwa)",
            "Service fee" to "Ada ya huduma",
            "Withdrawal" to "Kutoa pesa",
            "Refund" to "Marejesho",
            "Views payout" to "Malipo ya views",
            "Approve" to "Thibitisha",
            "Block" to "Zuia",
            "Allow" to "Ruhusu",
            "Accept" to "Kubali",
            "Reject" to "Kataa",
            "Mark paid" to "Nimelipa",
            "Processing" to "Inashughulikiwa",
            "Failed" to "Imeshindwa",
            "Manual" to "Kwa mkono",
            "Pay via M-Pesa" to "Lipa kwa M-Pesa",
            "Enter the amount and your M-Pesa number. You'll get a prompt on your phone: enter your PIN to pay." to "Weka kiasi na namba yako ya M-Pesa. Utapata ombi kwenye simu: weka PIN kulipa.",
            "Pay with M-Pesa" to "Lipa kwa M-Pesa",
            "Check your phone" to "Angalia simu yako",
            "Enter your M-Pesa PIN to pay {a} to {n}." to "Weka PIN yako ya M-Pesa kulipa {a} kwa {n}.",
            "Waiting for confirmation..." to "Inasubiri uthibitisho...",
            "Payment received" to "Malipo yamepokelewa",
            "Balance topped up" to "Salio limeongezwa",
            "Payment not completed" to "Malipo hayajakamilika",
            "Try again" to "Jaribu tena",
            "Sending to your M-Pesa now" to "Tunatuma kwenye M-Pesa yako sasa hivi",
            "Already paid manually? Enter the transaction ID" to "Umeshalipa kwa mkono? Weka namba ya muamala",
            "Hide manual payment" to "Ficha malipo ya mkono",
            "Used to pay promoters their commission" to "Inatumika kuwalipa watangazaji commission",
            "New ad" to "Tangazo jipya",
            "Total earned: {m}" to "Umepata jumla: {m}",
            "Find ads" to "Tafuta matangazo",
            "Businesses prefer promoters with high conversion" to "Biashara zinapenda watangazaji wenye conversion kubwa",
            "Available to withdraw to M-Pesa" to "Unaweza kutoa kwenda M-Pesa",
            "From the service fee on each sale" to "Kutoka ada ya huduma kwa kila mauzo",
            "Post to WhatsApp Status" to "Weka kwenye Status ya WhatsApp",
            "Caption copied too. Paste it if WhatsApp doesn't add it." to "Maelezo yamenakiliwa pia. Yabandike kama WhatsApp haitayaweka.",
            "{m} per 100 views" to "{m} kwa kila views 100",
            "This ad has ended" to "Tangazo hili limeisha",
            "{v} views · {w} waiting" to "Views {v} · zinasubiri {w}",
            "After 24 hours, check how many people viewed your status and take a screenshot." to "Baada ya saa 24, angalia watu wangapi wameona status yako na upige screenshot.",
            "Your views must reach at least {n}." to "Views zako zifike angalau {n}.",
            "Expected payout: {m}" to "Malipo yanayotarajiwa: {m}",
            "Change screenshot" to "Badilisha screenshot",
            "Screenshot (proof)" to "Pakia screenshot (ushahidi)",
            "Upload a screenshot of your status views" to "Pakia screenshot ya views za status yako",
            "No sales needed: post it on your status and report your views." to "Hakuna mauzo yanayohitajika: weka kwenye status yako, kisha ripoti views zako.",
            "From {n} views" to "Kuanzia views {n}",
            "Up to {m} per report" to "Hadi {m} kwa ripoti",
            "{m} budget left" to "Bajeti iliyobaki {m}",
            "Ends {d}" to "Inaisha {d}",
            "Video (optional)" to "Video (hiari)",
            "Add video" to "Ongeza video",
            "Change video" to "Badilisha video",
            "Remove video" to "Ondoa video",
            "This ad has a video." to "Tangazo hili lina video.",
            "New video: {s} seconds · {m} MB" to "Video mpya: sekunde {s} · MB {m}",
            "MP4, up to {s} seconds and {m}MB. If you add no image, the first frame of the video is used." to "MP4, hadi sekunde {s} na {m}MB. Usipoweka picha, picha ya mwanzo wa video itatumika.",
            "This file is not a valid video" to "Faili hili si video sahihi",
            "Video must be MP4, WEBM or MOV" to "Video iwe MP4, WEBM au MOV",
            "Video is too large (max 16MB)" to "Video ni kubwa sana (max 16MB)",
            "The video is too long. Maximum {s} seconds." to "Video ni ndefu mno. Mwisho ni sekunde {s}.",
            "Uploading video..." to "Inapakia video...",
            "Watch video" to "Tazama video",
            "No video player found" to "Hakuna player ya video kwenye simu",
            "Read more" to "Soma zaidi",
            "Show less" to "Punguza",
            "Top-ups" to "Kuweka salio",
            "Withdrawals" to "Kutoa pesa",
            "Check M-Pesa before accepting." to "Hakiki M-Pesa kabla ya kukubali."
        )
    }
}

/**
 * Composables read the translator with LocalI18n.current. The default I18n("sw") applies only when
 * no CompositionLocalProvider above the reader supplies a value, and it matches the "sw" default
 * of Prefs.lang. compositionLocalOf records which composables read the value. Providing a
 * different I18n, for instance after the language setting changes, recomposes just those readers
 * so their text updates. Because the translator is a plain class without equals, a new instance
 * counts as a change even if it has the same lang.
 */
val LocalI18n = compositionLocalOf { I18n("sw") }
