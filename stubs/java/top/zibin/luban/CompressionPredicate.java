// Stand-in for the Luban image compressor (top.zibin.luban): decides whether a path is compressed; only the members this app calls.
package top.zibin.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
