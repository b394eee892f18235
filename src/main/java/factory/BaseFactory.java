package factory;

import app.compat.ScreenFactory;
import app.ops.DefaultConfig;
import app.ops.IntOperation;

public abstract class BaseFactory {
    /**
     * The factory in use: ScreenFactory, which picks by SDK level.
     */
    public static final BaseFactory current = new ScreenFactory();

    /**
     * Subclasses may override this to supply another IntOperation.
     */
    public IntOperation getShared(){
        return new DefaultConfig();
    }
}
