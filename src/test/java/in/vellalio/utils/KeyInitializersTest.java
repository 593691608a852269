/*
 * Checks that KeyInitializers keeps its state per thread. The platform, response and global
 * variables set on the test thread are not visible to a new thread, which sees null, null and an
 * empty map instead.
 */
package in.vellalio.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.restassured.builder.ResponseBuilder;
import io.restassured.response.Response;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class KeyInitializersTest {

    @Test
    void valuesSetOnOneThreadAreNotSeenOnAnother() throws Exception {
        Response response = new ResponseBuilder().setStatusCode(200).setBody("{}").build();
        KeyInitializers.getPLATFORM().set("android");
        KeyInitializers.getGlobalVariables().get().put("user", "alice");
        KeyInitializers.getResponse().set(response);

        List<Object> seen = new ArrayList<>();
        Thread other = new Thread(() -> {
            seen.add(KeyInitializers.getPLATFORM().get());
            seen.add(KeyInitializers.getResponse().get());
            seen.add(KeyInitializers.getGlobalVariables().get().isEmpty());
        });
        other.start();
        // join waits for the other thread and makes its additions to the plain ArrayList visible
        // here before the asserts read it.
        other.join();

        assertNull(seen.get(0));
        assertNull(seen.get(1));
        assertTrue((Boolean) seen.get(2));
        // The test thread's values are still set after the other thread ran, so that thread's
        // reads neither replaced nor cleared them.
        assertEquals("android", KeyInitializers.getPLATFORM().get());
        assertEquals("alice", KeyInitializers.getGlobalVariables().get().get("user"));
        assertSame(response, KeyInitializers.getResponse().get());
    }
}
