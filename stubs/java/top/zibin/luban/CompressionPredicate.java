// Stand-in for Luban's top.zibin.luban.CompressionPredicate (not served here): true = compress this path.
package top.zibin.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
