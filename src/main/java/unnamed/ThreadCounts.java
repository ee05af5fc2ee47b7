package unnamed;

public final class ThreadCounts {
    /** One thread a task, and at least one. */
    public static int forTasks(int tasks) {
        return Math.max(1, tasks);
    }
}
