package factory;

import app.ops.DefaultConfig;
import app.ops.IntOperation;

public abstract class BaseFactory {
    /**
     * Subclasses may override this to supply another IntOperation.
     */
    public IntOperation createConfig(){
        return new DefaultConfig();
    }
}
