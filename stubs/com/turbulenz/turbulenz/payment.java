// Stand-in for the Turbulenz engine's payment bridge (a billing-bridge stand-in): initialize keeps
// the activity, handler and store agent and starts the agent. The agent's results go to the engine
// through the kept handler; here the engine's side is a log line with tag "payment".
package com.turbulenz.turbulenz;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class payment
{
    static Activity sActivity;
    static int sVersion;
    static CallbackHandler sHandler;
    static BillingAgent sAgent;

    /** Runs engine callbacks on the engine's thread. */
    public interface CallbackHandler
    {
        void post(Runnable runnable);
    }

    /** Returns whether payment is supported, i.e. whether there is an agent. */
    public static boolean initialize(Activity activity, int version, CallbackHandler handler,
                                     BillingAgent agent)
    {
        sActivity = activity;
        sVersion = version;
        sHandler = handler;
        sAgent = agent;
        Log.i("payment", "initialize " + version + " " + (agent == null ? "no agent" : agent.getClass().getSimpleName()));
        if (agent == null) {
            return false;
        }
        agent.onStart();
        return true;
    }

    // Hands "<method> <args space separated>" to the engine through the handler.
    static void send(Object... parts)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(parts[i]);
        }
        final String line = sb.toString();
        if (sHandler == null) {
            Log.w("payment", "dropped (not initialized): " + line);
            return;
        }
        sHandler.post(new Runnable() {
            public void run()
            {
                Log.i("payment", line);
            }
        });
    }

    /** A store backend. The engine asks it through the do* methods; it answers through send*. */
    public static abstract class BillingAgent
    {
        public abstract void onStart();

        public abstract void shutdown();

        public abstract boolean doQueryProduct(String sku, long context);

        public abstract boolean doPurchase(String sku, String devPayload, long context);

        public abstract boolean doQueryPurchases(long context);

        public abstract boolean doConsume(String purchaseToken);

        public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

        protected void reportReady(boolean ready)
        {
            send("reportReady", ready);
        }

        protected void sendProductInfo(long context, String sku, String title, String description,
                                       String price)
        {
            send("sendProductInfo", context, sku, title, description, price);
        }

        protected void sendProductInfoError(long context, String sku)
        {
            send("sendProductInfoError", context, sku);
        }

        protected void sendPurchaseFailure(long context, String message)
        {
            send("sendPurchaseFailure", context, message);
        }

        protected void sendPurchaseResult(long context, String sku, String details, String token,
                                          String devPayload, String signature)
        {
            send("sendPurchaseResult", context, sku, details, token, devPayload, signature);
        }

        protected void sendPurchaseInfo(long context, String sku, String details, String token,
                                        String devPayload, String signature)
        {
            send("sendPurchaseInfo", context, sku, details, token, devPayload, signature);
        }

        protected void sendPurchaseInfoTerminator(long context)
        {
            send("sendPurchaseInfoTerminator", context);
        }

        protected void sendPurchaseInfoError(long context, String message)
        {
            send("sendPurchaseInfoError", context, message);
        }
    }
}
