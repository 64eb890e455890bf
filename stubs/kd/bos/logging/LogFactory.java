// Stand-in for the host platform's log factory: warnings and errors go to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            // Info messages are dropped in this stub; the platform's log can record them.
            public void info(String msg) {
            }

            public void warn(String msg) {
                System.err.println("WARN " + name + ": " + msg);
            }

            public void error(String msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            public void error(String msg, Throwable t) {
                System.err.println("ERROR " + name + ": " + msg + ": " + t);
            }
        };
    }
}
