/*
 * Fans logging calls out to every planted LogTree. plant adds a tree to a locked list and then
 * publishes a fresh array snapshot. The static methods forward to the single TreeBroadcast, which
 * reads that snapshot without locking and calls each tree in planting order. tag sets a per-thread
 * tag on every planted tree and returns the broadcaster, so a chained call such as
 * tag(t).warn(...) reaches all trees.
 */
package app.logging;

import app.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class Logger
{
    public static final TreeBroadcast broadcaster = new TreeBroadcast();
    /**
     * Guarded by its own monitor and only changed inside plant; readers use the trees snapshot
     * instead.
     */
    private static final ArrayList treeList = new ArrayList();
    /**
     * Volatile and replaced whole on each plant, so a broadcast loop sees a complete array, and a
     * tree planted mid-loop is reached only from the next call.
     */
    private static volatile LogTree[] trees = new LogTree[0];


    public static final LogTree[] getTrees()
    {
        return trees;
    }

    public static void debug(String message, Object ... args)
    {
        broadcaster.debug(message, args);
    }

    public static final LogTree tag(String tag)
    {
        return broadcaster.tagAll(tag);
    }



    public static void info(String message, Object ... args)
    {
        broadcaster.info(message, args);
    }

    /**
     * Adds a tree; every later logging call reaches it.
     */
    public static void plant(LogTree tree)
    {
        // Adding and rebuilding under one lock keeps two concurrent plant calls from publishing an
        // array that misses the other's tree.
        synchronized (treeList) {
            treeList.add(tree);
            trees = (LogTree[]) treeList.toArray(new LogTree[0]);
        }
    }

    public static void logThrowable(Throwable throwable)
    {
        broadcaster.logThrowable(throwable);
    }

    public static void logThrowableWithMessage(Throwable throwable, String message, Object ... args)
    {
        broadcaster.logThrowableWithMessage(throwable, message, args);
    }

    public static abstract class LogTree
    {
        /**
         * Each thread sees its own tag value, set through tagAll.
         */
        private final ThreadLocal localTag = new ThreadLocal();


        public LogTree()
        {
        }

        public final ThreadLocal getLocalTag()
        {
            return this.localTag;
        }

        public abstract void debug(String message, Object ... args);

        public abstract void info(String message, Object ... args);

        public abstract void warn(String message, Object ... args);

        public abstract void logThrowable(Throwable throwable);

        public abstract void logThrowableWithMessage(Throwable throwable, String message, Object ... args);
    }

    public static final class TreeBroadcast extends LogTree
    {


        private TreeBroadcast()
        {
        }

        @Override
        public void debug(String message, Object ... args)
        {
            // Each tree gets its own copy of args, so a tree that alters the array cannot change
            // what the next tree receives.
            Preconditions.checkNotNull(args, "args");
            LogTree[] treeArray = Logger.getTrees();
            int count = treeArray.length;
            for(int index = 0; index < count; ++index) {
                LogTree logTree = treeArray[index];
                logTree.debug(message, Arrays.copyOf(args, args.length));
            }
        }

        @Override
        public void info(String message, Object ... args)
        {
            Preconditions.checkNotNull(args, "args");
            for(LogTree logTree:Logger.getTrees()) {
                logTree.info(message, Arrays.copyOf(args, args.length));
            }

        }

        @Override
        public void warn(String message, Object ... args)
        {
            Preconditions.checkNotNull(args, "args");
            for(LogTree logTree:Logger.getTrees()) {
                logTree.warn(message, Arrays.copyOf(args, args.length));
            }
        }

        @Override
        public void logThrowable(Throwable throwable)
        {
            for (LogTree logTree : Logger.getTrees()) {
                logTree.logThrowable(throwable);
            }
        }

        @Override
        public void logThrowableWithMessage(Throwable throwable, String message, Object ... args)
        {
            Preconditions.checkNotNull(args, "args");
            for(LogTree logTree:Logger.getTrees()) {
                logTree.logThrowableWithMessage(throwable, message, Arrays.copyOf(args, args.length));
            }
        }

        /**
         * Sets the tag only for the calling thread, and only in trees planted so far. Returns this
         * broadcaster so the following call goes to every tree.
         */
        public final LogTree tagAll(String tag)
        {
            Preconditions.checkNotNull(tag, "tag");
            LogTree[] treeArray = Logger.getTrees();
            int count = treeArray.length;
            for(int index = 0; index < count; ++index) {
                LogTree logTree = treeArray[index];
                logTree.getLocalTag().set(tag);
            }

            return this;
        }
    }

}
