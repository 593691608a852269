/*
 * Keeps per-thread state (platform name, mailing service, shared variables and the last
 * RestAssured response) in static ThreadLocal holders behind getters, so parallel threads each see
 * only their own values; the private constructor blocks instances.
 */
package in.vellalio.utils;

import in.vellalio.apifactory.MailingServices;

import io.restassured.response.Response;

import java.util.HashMap;
import java.util.Map;

public class KeyInitializers {
    private KeyInitializers() {}

    public static ThreadLocal<String> getPLATFORM() {
        return PLATFORM;
    }
    private static final ThreadLocal<String> PLATFORM = new ThreadLocal<>();

    public static ThreadLocal<MailingServices> getMailingServices() {
        return mailingServices;
    }

    private static final ThreadLocal<MailingServices> mailingServices = new ThreadLocal<>();


    public static ThreadLocal<Map<String, Object>> getGlobalVariables() {
        return globalVariables;
    }
    /**
     * withInitial gives each thread its own empty HashMap on first get, while the other holders
     * return null until set.
     */
    private static final ThreadLocal<Map<String, Object>> globalVariables = ThreadLocal.withInitial(HashMap::new);


    public static ThreadLocal<Response> getResponse() {
        return response;
    }
    private static ThreadLocal<Response> response = new ThreadLocal<>();

}
