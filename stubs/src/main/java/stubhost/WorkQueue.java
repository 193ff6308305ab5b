// Stand-in host: a game thread's task queue (stubs/; not part of the mod jar).
package stubhost;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/** Work handed to a game thread from elsewhere (e.g. packet handlers), run when the host drains it. */
public final class WorkQueue implements Executor {

    /** The server thread's queue; the host drains it at the start of each server tick. */
    public static final WorkQueue SERVER = new WorkQueue();

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs everything queued, including work queued while draining. */
    public void drain() {
        for (Runnable r; (r = tasks.poll()) != null; ) {
            r.run();
        }
    }
}
