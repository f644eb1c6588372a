/*
 * Checks that a first start with empty storage shows an empty login form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void withNothingStoredTheProgramEndsOnTheLoginForm() throws Exception {
        Phone.start();
        LoginForm login = Phone.waitFor(LoginForm.class);
        assertEquals("[][][Username=][Password=]", Phone.text(login));
    }
}
