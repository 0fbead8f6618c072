/*
 * Part of the stand-in backend (stands in for the app's own web service), contract section E: wallet balance,
 * the activation code (random, kept in the store so a test can read it with BackendServer.walletOtp), activation
 * and the paged statement. Credit comes from refunds, referrals and reschedules; checkout debits it.
 */
package backend;

import org.json.JSONArray;

import java.time.Duration;
import java.time.Instant;

import backend.BackendServer.Req;
import backend.Store.User;

import static backend.BackendServer.err;
import static backend.BackendServer.ok;
import static backend.BackendServer.status;

final class WalletHandlers {

    static final Duration OTP_LIFE = Duration.ofMinutes(30);

    static void register(BackendServer s) {
        s.on("GET", "wallet/balance", r -> {
            User u = r.user403();
            return ok("balance", u.balance, "is_active", u.walletActive ? 1 : 0);
        });
        s.on("POST", "wallet/otp", WalletHandlers::otp);
        s.on("PUT", "wallet/activate", WalletHandlers::activate);
        s.on("GET", "wallet/stmt", WalletHandlers::statement);
    }

    /** 201 = a new code was made (and would be mailed); 409 = the wallet is already active. */
    private static Object otp(Req r) {
        User u = r.user401();
        if (u.walletActive) return err(409, "Your wallet is already active");
        u.otp = String.format("%06d", r.st.random.nextInt(1_000_000));
        u.otpTime = Instant.now(r.st.clock);
        return status(201, "msg", "We sent an activation code to " + u.email);
    }

    /** WAC-001 wrong code, OBWAC-002 no code requested, OBWAC-003 code expired (the texts are not in the app). */
    private static Object activate(Req r) {
        User u = r.user401();
        if (u.walletActive) return err(204, "Your wallet is already active");
        if (u.otp == null) return status(400, "msgCode", "OBWAC-002");
        if (Instant.now(r.st.clock).isAfter(u.otpTime.plus(OTP_LIFE))) return status(400, "msgCode", "OBWAC-003");
        if (!u.otp.equals(r.body.optString("otp").trim())) return status(400, "msgCode", "WAC-001");
        u.otp = null;
        u.walletActive = true;
        r.st.ledger(u, 0, "ac", "Wallet activated", "wallet");
        return ok("balance", u.balance);
    }

    private static Object statement(Req r) {
        User u = r.user403();
        int offset = (int) Math.max(0, BackendServer.num(r.q("offset")));
        int size = (int) Math.max(1, BackendServer.num(r.q("page_size")));
        if (u.ledger.isEmpty()) return err(204, "No transactions yet");
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(u.ledger.size(), offset + size); i++) page.put(u.ledger.get(i));
        return ok("balance", u.balance, "total_count", u.ledger.size(), "stmt", page);
    }
}
