// Stand-in for the host platform's thread pools: each task runs on its own thread; awaitAll waits for them.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;

public class ThreadPools {

    private static final List<Thread> STARTED = new ArrayList<>();

    public static synchronized void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        STARTED.add(thread);
        thread.start();
    }

    public static void awaitAll() {
        List<Thread> threads;
        synchronized (ThreadPools.class) {
            threads = new ArrayList<>(STARTED);
            STARTED.clear();
        }
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
