package app.core;

import java.util.List;

/**
 * isKindTwo and levelTwo are set only in the constructor, so later writes to kind or level leave
 * them stale.
 */
public class StatusInfo {
    public int id;
    public String title;

    public int kind;
    public boolean isKindTwo;

    public int level;
    public boolean levelTwo;

    public int count;
    public int code;

    private List codes;

    public StatusInfo(int id, String title, int kind, int level, int count, int code, List codes) {
        this.id = id;
        this.title = title;

        this.kind = kind;
        this.isKindTwo = kind == 2;

        this.level = level;
        this.levelTwo = level == 2;

        this.count = count;
        this.code = code;
        this.codes = codes;
    }

    public boolean containsCode(int code) {
        return this.codes.contains(code);
    }

    public boolean hasCodes() {
        return this.codes.size() > 0;
    }
}
