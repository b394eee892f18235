/*
 * Plain pair of strings with no constructor, so both fields start null.
 */
package app.data;

/**
 * One row of TextPairAdapter: a title above a subtitle.
 */
public class InfoRow {
    public String title;
    public String subtitle;
}
