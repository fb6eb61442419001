/*
 * Runs an M-Pesa top-up as a four-step flow: a form, a waiting view, a success badge and a failure
 * badge, held in one remembered Stk value that AnimatedContent switches between. Submitting the
 * form posts a deposit and moves to Waiting with the returned id and the amount. Waiting polls
 * that deposit until it is approved or failed. Approval shows a receipt and then calls onPaid.
 * Failure offers a retry that returns to the form.
 */
package com.dormetia.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dormetia.app.data.ApiException
import com.dormetia.app.data.json
import com.dormetia.app.data.str
import com.dormetia.app.ui.localApp
import com.dormetia.app.ui.components.CodeChip
import com.dormetia.app.ui.components.Field
import com.dormetia.app.ui.components.GhostButton
import com.dormetia.app.ui.components.GradientButton
import com.dormetia.app.ui.components.cinematic
import com.dormetia.app.ui.components.money
import com.dormetia.app.ui.theme.localT
import com.dormetia.app.ui.t

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch


/* ─── Top up with M-Pesa (STK push) ─── */

@Composable
fun MpesaTopUp(onPaid: () -> Unit) {
  val app = localApp.current
  val c = localT.current
  val scope = rememberCoroutineScope()
  // The current step; each transition is an assignment here, and AnimatedContent animates the
  // change using the fade and scale spec below.
  var stk by remember { mutableStateOf<Stk>(Stk.Form) }
  var amount by remember { mutableStateOf("") }
  // Prefilled from the signed-in user's phone field, or empty when there is no user.
  var phone by remember { mutableStateOf(app.user?.str("phone").orEmpty()) }
  var busy by remember { mutableStateOf(false) }

  AnimatedContent(stk, transitionSpec = {
    fadeIn(tween(500)) + scaleIn(tween(700, easing = cinematic), initialScale = 0.92f) togetherWith
      fadeOut(tween(200))
  }, label = "stk") { s ->
    when (s) {
      Stk.Form -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(t("Enter the amount and your M-Pesa number. You'll get a prompt on your phone: enter your PIN to pay."), color = c.muted, fontSize = 13.sp)
        // Non-digits are dropped on input so the amount parses as a plain number, e.g. "1,500" is
        // stored as "1500".
        Field(amount, { amount = it.filter(Char::isDigit) }, t("Amount"), keyboard = KeyboardType.Number)
        Field(phone, { phone = it }, t("M-Pesa number"), keyboard = KeyboardType.Phone)
        GradientButton(t("Pay with M-Pesa"), Modifier.fillMaxWidth(), loading = busy, onClick = {
          scope.launch {
            // busy is passed to the button for as long as the request runs.
            busy = true
            try {
              // An empty field becomes 0 and is still posted.
              val a = amount.toLongOrNull() ?: 0
              // The id from the response keys the polling below; optInt yields 0 if the field is
              // absent.
              val created = app.api.post("/biz/deposits/mpesa", json("amount" to a, "phone" to phone))
              stk = Stk.Waiting(created.optInt("id"), a)
            } catch (e: ApiException) { app.say(e.message ?: "", true) }
            busy = false
          }
        })
      }
      is Stk.Waiting -> {
        // Poll the deposit until it's approved (or failed).
        LaunchedEffect(s.id) {
          // Sixty polls three seconds apart cover about three minutes. If neither status arrives
          // in that time, the loop ends and the waiting view stays on screen.
          repeat(60) {
            delay(3000)
            try {
              // An ApiException during a poll is ignored, so one failed request only skips to the
              // next tick. The effect is keyed on s.id: it restarts for a new deposit and is
              // cancelled when this view leaves composition.
              val dep = app.api.get("/biz/deposits/${s.id}").getJSONObject("deposit")
              val status = dep.str("status")
              if (status == "approved") {
                // The success badge shows for 2.2 s before onPaid runs, and the return stops any
                // further polling.
                stk = Stk.Done(s.amount, dep.str("ref")); app.say(app.tr("Balance topped up"))
                scope.launch { delay(2200); onPaid() }; return@LaunchedEffect
              }
              // The reason from the server becomes the failure subtitle.
              if (status == "failed") { stk = Stk.Failed(dep.str("reason")); return@LaunchedEffect }
            } catch (_: ApiException) {}
          }
        }
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
          PhonePulse()
          Spacer(Modifier.height(10.dp))
          Text(t("Check your phone"), color = c.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
          // t fills the {a} and {n} placeholders with the formatted amount and the brand name.
          Text(t("Enter your M-Pesa PIN to pay {a} to {n}.", "a" to money(s.amount, app.currency), "n" to app.brand.name),
            color = c.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
          Spacer(Modifier.height(6.dp))
          Text(t("Waiting for confirmation..."), color = c.faint, fontSize = 12.sp)
        }
      }
      is Stk.Done -> ResultBadge(true, t("Payment received"), money(s.amount, app.currency), s.receipt)
      is Stk.Failed -> Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
        ResultBadge(false, t("Payment not completed"), s.reason, "")
        Spacer(Modifier.height(10.dp))
        // amount and phone are separate state, so the form reopens with the previous entries.
        GhostButton(t("Try again"), onClick = { stk = Stk.Form })
      }
    }
  }
}

@Composable
private fun PhonePulse() {
  val c = localT.current
  val infinite = rememberInfiniteTransition(label = "ping")
  // p sweeps 0 to 1 every 2 s to drive the rings. bob swings between -4 and 4 px, taking 1.2 s
  // each way.
  val p by infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(2000, easing = LinearEasing)), label = "p")
  val bob by infinite.animateFloat(-4f, 4f, infiniteRepeatable(tween(1200), RepeatMode.Reverse), label = "bob")
  Box(modifier = Modifier.size(96.dp), contentAlignment = Alignment.Center) {
    Canvas(modifier = Modifier.fillMaxSize()) {
      // The two rings are half a cycle apart: at p = 0.7, k is 0.7 and 0.2. Each ring grows from
      // 45% to 100% of the half-width while its alpha falls from 0.8 to 0.
      repeat(2) { i ->
        val k = (p + i * 0.5f) % 1f
        drawCircle(color = c.a1.copy(alpha = (1f - k) * 0.8f), radius = size.minDimension / 2f * (0.45f + 0.55f * k), style = Stroke(width = 5f))
      }
    }
    Text("📱", fontSize = 36.sp, modifier = Modifier.graphicsLayer { translationY = bob })
  }
}

@Composable
private fun ResultBadge(ok: Boolean, title: String, subtitle: String, code: String) {
  val c = localT.current
  // Runs once from 0 to 1 when the badge first composes, because the effect is keyed on Unit.
  val anim = remember { Animatable(0f) }
  LaunchedEffect(Unit) { anim.animateTo(1f, tween(700, easing = cinematic)) }
  Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
    Box(
      modifier = Modifier.size(68.dp).graphicsLayer {
        // As anim goes from 0 to 1, scale goes from 0.3 to 1, rotation from -30° to 0 and alpha
        // from 0 to 1. At 0.5, scale is 0.65 and rotation is -15°.
        scaleX = 0.3f + 0.7f * anim.value; scaleY = scaleX
        rotationZ = (1f - anim.value) * -30f; alpha = anim.value
      }.clip(CircleShape).background(if (ok) c.ok else c.bad),
      contentAlignment = Alignment.Center
    ) { Text(if (ok) "✓" else "✕", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold) }
    Spacer(Modifier.height(10.dp))
    Text(title, color = c.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    // An empty subtitle is skipped entirely.
    if (subtitle.isNotEmpty()) Text(subtitle, color = c.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
    // The failure badge passes an empty code, so only success shows the receipt chip.
    if (code.isNotEmpty()) { Spacer(Modifier.height(6.dp)); CodeChip(code) }
  }
}
