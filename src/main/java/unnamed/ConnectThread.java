/*
 * Runs the activation check on its own thread so the screen stays responsive. It marks
 * ActivationScreen busy, shows a waiting message and queries activation, then merges that result
 * with the stored activation state. It then sets the matching result message, persists unlocking
 * on success and clears the checking state last.
 */
package unnamed;

final class ConnectThread extends Thread {
   @Override
   public final void run() {
      ActivationScreen.setBusy(true);
      ActivationScreen.setMessage("\ufffd\ufffd\ufffd\u0535\ufffd\ufffd\ufffd\u03f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd...");
      ActivationScreen.setCheckResult(ActivationScreen.queryActivation());

      try {
         Thread.yield();
      } catch (Exception e) {
      }

      // Success if either the fresh query or an existing activation reports it.
      boolean activated = ActivationScreen.getCheckResult() || ActivationScreen.isActivated();
      ActivationScreen.setCheckResult(activated);
      ActivationScreen.setBusy(false);
      boolean needRetry = !ActivationScreen.getCheckResult();
      ActivationScreen.setRetryAvailable(needRetry);
      // An earlier activation shows the already-bought text and a fresh success shows the buy-ok
      // text; both set unlocked and persist it.
      if (ActivationScreen.isActivated()) {
         ActivationScreen.setMessage((String)null);
         ActivationScreen.setMessage(ActivationScreen.getHadBuyText());
         ActivationScreen.unlocked = true;
         ActivationScreen.persistState();
      } else if (ActivationScreen.getCheckResult()) {
         ActivationScreen.unlocked = true;
         ActivationScreen.persistState();
         ActivationScreen.setMessage((String)null);
         ActivationScreen.setMessage(ActivationScreen.getBuyOkText());
      } else {
         ActivationScreen.setMessage((String)null);
         // On failure the text appends the server status, or -1 when none was received.
         if (ActivationScreen.serverStatus != null && ActivationScreen.serverStatus != "") {
            ActivationScreen.setMessage(ActivationScreen.getBuyFailText() + "(\u05f4\u032c\ufffd\ub8fa" + ActivationScreen.serverStatus + ")");
         } else {
            ActivationScreen.setMessage(ActivationScreen.getBuyFailText() + "(\u05f4\u032c\ufffd\ub8fa-1)");
         }
      }

      ActivationScreen.clearChecking(false);
   }
}
