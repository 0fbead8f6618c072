/*
 * Part of the stand-in backend (stands in for the app's own web service), contract section A: registration,
 * e-mail/phone and social login, e-mail verification, forgot/change password, profile, guest login, logout and
 * the login-medium lookup. Passwords arrive as SHA-256 hex and are stored as sent; five wrong ones in a row lock
 * the account. Social tokens cannot be checked here, so the provider's user id is trusted.
 */
package backend;

import org.json.JSONObject;

import java.util.Map;
import java.util.WeakHashMap;

import backend.BackendServer.Req;
import backend.Store.User;

import static backend.BackendServer.err;
import static backend.BackendServer.fail;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.status;

final class AuthHandlers {

    static final int PASSWORD = 1, GUEST = 2, FACEBOOK = 3, GOOGLE = 4;
    /** Wrong passwords in a row after which an account is locked (403 ORC-008). */
    static final int MAX_FAILED_LOGINS = 5;

    /** Per user: the redirectPath sent at sign-up (answered by v1/verify), and wrong passwords in a row. */
    static final Map<User, String> redirectPaths = new WeakHashMap<>();
    static final Map<User, Integer> failedLogins = new WeakHashMap<>();

    static void register(BackendServer s) {
        s.on("POST", "auth/v2/register", AuthHandlers::register);
        s.on("POST", "auth/v2/register/fb", r -> socialRegister(r, FACEBOOK));
        s.on("POST", "auth/v2/register/google", r -> socialRegister(r, GOOGLE));
        s.on("POST", "auth/v2/login", AuthHandlers::login);
        s.on("POST", "auth/v2/login/fb", r -> socialLogin(r, FACEBOOK));
        s.on("POST", "auth/v2/login/google", r -> socialLogin(r, GOOGLE));
        s.on("GET", "v1/verify", AuthHandlers::verify);
        s.on("GET", "v1/verify/resend", AuthHandlers::resend);
        s.on("POST", "auth/checkemail", AuthHandlers::checkEmail);
        s.on("PUT", "auth/v2/password", AuthHandlers::changePassword);
        s.on("GET", "auth/v2/profile", AuthHandlers::profile);
        s.on("PUT", "auth/v2/profile", AuthHandlers::updateProfile);
        s.on("POST", "commuter/guestlogin", AuthHandlers::guestLogin);
        s.on("DELETE", "commuter/logout/*", AuthHandlers::logout);
        s.on("GET", "auth/v2/medium", AuthHandlers::medium);
    }

    /** The login-type answer: a new session token, the user object and the reminder setting. */
    static JSONObject session(Req r, User u, int code) {
        String token = r.st.startSession(u);
        r.setSession(token);
        return status(code, "token", token,
                "user", obj("commuter_id", u.id, "commuter_name", u.name, "email", u.email, "phone_number", u.phone,
                        "country_code", u.countryCode),
                "user_setting", obj("eta_pick_time_in_min", u.eta));
    }

    static JSONObject conflict(User u) {
        return status(409, "medium_code", u.medium, "email", u.email, "errorMsg", "This e-mail is already registered",
                "msg", "This e-mail is already registered");
    }

    /** Applies a friend's referral code once: the new user gets the referral credit in the wallet. */
    static boolean applyReferral(Store st, User u, String code) {
        if (code == null || code.trim().isEmpty() || u.referredBy != null) return false;
        for (User friend : st.users.values()) {
            if (friend != u && friend.referCode.equalsIgnoreCase(code.trim())) {
                u.referredBy = friend.referCode;
                st.ledger(u, st.referralAmount, "cr", "Referral bonus from " + friend.name, "Referral");
                return true;
            }
        }
        return false;
    }

    private static Object register(Req r) {
        String email = r.body.optString("username").trim(), pass = r.body.optString("pass");
        if (!email.contains("@")) throw fail(400, "Please enter a valid e-mail");
        if (pass.isEmpty()) throw fail(400, "Please enter a password");
        User u = r.st.userByEmail(email);
        if (u != null && u.medium != GUEST) return conflict(u);
        if (u == null) u = r.st.newUser(email, null, PASSWORD);
        u.medium = PASSWORD;
        u.passHash = pass;
        u.verified = !r.st.requireVerification;
        r.st.verifyTokens.put(r.st.newToken(), u.id);
        redirectPaths.put(u, r.body.optString("redirectPath"));
        applyReferral(r.st, u, r.body.optString("refer_code"));
        if (!u.verified) return status(303, "msg", "We sent a verification link to " + email);
        return session(r, u, 201);
    }

    private static String socialId(int medium, JSONObject body) {
        JSONObject data = body.optJSONObject("data");
        String id = data != null && !data.optString("id").isEmpty() ? data.optString("id") : body.optString("id");
        return id.isEmpty() ? null : medium + ":" + id;
    }

    private static Object socialRegister(Req r, int medium) {
        JSONObject data = r.body.optJSONObject("data") == null ? new JSONObject() : r.body.optJSONObject("data");
        String email = r.body.optString("email", data.optString("email")).trim();
        if (email.isEmpty()) email = data.optString("email").trim();
        if (!email.contains("@")) throw fail(400, "The provider gave no e-mail");
        String sid = socialId(medium, r.body);
        User u = r.st.userByEmail(email);
        if (u != null && u.medium != GUEST) return conflict(u);
        String name = data.optString("name", (data.optString("first_name") + " " + data.optString("last_name")).trim());
        if (u == null) u = r.st.newUser(email, name, medium);
        u.medium = medium;
        u.socialId = sid;
        applyReferral(r.st, u, r.body.optString("refer_code"));
        return session(r, u, 201);
    }

    private static Object login(Req r) {
        User u = r.st.userByLogin(r.body.optString("username").trim(), r.body.optString("country_code", null));
        if (u == null) return err(401, "No account for this e-mail or number");
        if (u.medium != PASSWORD) return conflict(u);
        int failed = failedLogins.getOrDefault(u, 0);
        if (failed >= MAX_FAILED_LOGINS) return status(403, "msgCode", "ORC-008", "errorMsg", "This account is locked");
        if (!r.body.optString("pass").equalsIgnoreCase(u.passHash)) {
            failedLogins.put(u, failed + 1);
            return err(406, "Wrong e-mail or password");
        }
        failedLogins.remove(u);
        if (!u.verified) return status(303, "msg", "Please verify your e-mail first: we sent a link to " + u.email);
        return session(r, u, 200);
    }

    private static Object socialLogin(Req r, int medium) {
        String sid = socialId(medium, r.body);
        for (User u : r.st.users.values()) if (sid != null && sid.equals(u.socialId)) return session(r, u, 200);
        User u = r.st.userByEmail(r.body.optString("email"));
        if (u == null) return err(401, "This account is not registered");
        if (u.medium != medium) return conflict(u);
        u.socialId = sid;
        return session(r, u, 200);
    }

    private static Object verify(Req r) {
        Long id = r.st.verifyTokens.remove(String.valueOf(r.q("token")));
        if (id == null) return err(400, "This verification link is not valid");
        User u = r.st.users.get(id);
        u.verified = true;
        // The answer wraps the login in result.redirectData, with the redirectPath sent at sign-up.
        return ok("result", obj("redirectPath", redirectPaths.getOrDefault(u, ""), "redirectData", session(r, u, 200)));
    }

    private static Object resend(Req r) {
        User u = r.st.userByEmail(r.q("email"));
        if (u == null) return err(204, "E-mail not registered");
        r.st.verifyTokens.values().removeIf(v -> v == u.id);
        r.st.verifyTokens.put(r.st.newToken(), u.id);
        return ok("msg", "Verification mail sent to " + u.email);
    }

    private static Object checkEmail(Req r) {
        User u = r.st.userByLogin(r.body.optString("emailId").trim(), r.body.optString("country_code", null));
        if (u == null || u.medium == GUEST) return err(204, "E-mail or number not registered");
        r.st.resetTokens.put(r.st.newToken(), u.id);
        return ok("email", u.email);
    }

    private static Object changePassword(Req r) {
        User u = r.user401();
        if (u.passHash == null || !u.passHash.equalsIgnoreCase(r.body.optString("old_pass")))
            return err(406, "The old password is wrong");
        if (r.body.optString("pass").isEmpty()) return err(406, "Please enter a new password");
        u.passHash = r.body.optString("pass");
        return ok("msg", "Password changed");
    }

    private static Object profile(Req r) {
        User u = r.user401();
        return ok("commuter_name", u.name, "email", u.email, "country_code", u.countryCode, "phone_number", u.phone,
                "home_zip", u.homeZip, "office_zip", u.officeZip, "show_pass", u.passHash != null,
                "show_ref_code", u.referredBy == null);
    }

    /**
     * The OUP codes' texts are not in the app; their use here: 001 saved, 002 saved and referral applied (206),
     * 003 saved and the code ignored (a referral was already applied), 004 unknown code, 005 own code,
     * 006 phone number used by another account, 007 invalid input. 004..007 are 406 and save nothing.
     */
    private static Object updateProfile(Req r) {
        User u = r.user401();
        String name = r.body.optString("commuter_name").trim(), phone = r.body.optString("phone_number").trim();
        String home = r.body.optString("home_zip").trim(), office = r.body.optString("office_zip").trim();
        String code = r.body.optString("refer_code").trim();
        if (name.isEmpty() || !phone.isEmpty() && !phone.matches("\\d{6,15}") || !home.matches("(\\d{5})?")
                || !office.matches("(\\d{5})?")) return status(406, "msgCode", "OUP-007");
        for (User o : r.st.users.values())
            if (o != u && !phone.isEmpty() && o.phone.equals(phone)) return status(406, "msgCode", "OUP-006");
        boolean refer = !code.isEmpty() && u.referredBy == null;
        if (refer && code.equalsIgnoreCase(u.referCode)) return status(406, "msgCode", "OUP-005");
        if (refer && r.st.users.values().stream().noneMatch(o -> o.referCode.equalsIgnoreCase(code)))
            return status(406, "msgCode", "OUP-004");
        u.name = name;
        if (!phone.isEmpty()) {
            u.phone = phone;
            u.countryCode = r.body.optString("country_code", u.countryCode).replace("+", "");
        }
        u.homeZip = home;
        u.officeZip = office;
        if (refer && applyReferral(r.st, u, code)) return status(206, "msgCode", "OUP-002");
        return ok("msgCode", code.isEmpty() ? "OUP-001" : "OUP-003");
    }

    private static Object guestLogin(Req r) {
        String email = r.body.optString("email").trim();
        if (!email.contains("@")) return err(400, "Please enter a valid e-mail");
        // The guest account of that e-mail, made or reused, also when the e-mail has a full account.
        User u = null;
        for (User g : r.st.users.values()) if (g.medium == GUEST && g.email.equalsIgnoreCase(email)) u = g;
        if (u == null) u = r.st.newUser(email, r.body.optString("name"), GUEST);
        String token = r.st.startSession(u);
        r.setSession(token);
        return ok("token", token, "commuter_id", u.id, "send_guest_email", u.sendGuestEmail);
    }

    private static Object logout(Req r) {
        r.user403();
        r.st.sessions.remove(r.q("token"));
        return ok("msg", "Logged out");
    }

    private static Object medium(Req r) {
        User u = r.st.userByLogin(r.q("email_ph"), null);
        if (u == null) return err(204, "Not registered");
        return ok("medium_code", u.medium, "email", u.email);
    }
}
