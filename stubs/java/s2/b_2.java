/*
 * Stand-in for the store billing library, which is not served: its operation modes.
 */
package s2;

public class b_2 {
    public enum c_2 {
        OPERATION_MODE_PRODUCTION,
        OPERATION_MODE_TEST,
        OPERATION_MODE_TEST_FAILURE
    }
}
