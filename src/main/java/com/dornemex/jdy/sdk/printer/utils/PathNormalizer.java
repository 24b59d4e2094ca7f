/*
 * Normalizes a path as text, without touching the file system. It rejects NUL characters, measures
 * a root prefix (drive, UNC host, leading separator or ~user segment), turns the other separator
 * kind into the platform one, then collapses repeated separators and resolves "." and ".."
 * segments in one char buffer whose logical length n shrinks as text is removed. A separator is
 * appended first so every segment ends with one; it is dropped again unless the input ended with a
 * separator or the last segment was "." or "..".
 */
package com.dornemex.jdy.sdk.printer.utils;

import java.io.File;

public final class PathNormalizer {
    public static final String currentDirString = Character.toString('.');
    private static final char separator;

    private static char altSeparator;

    static {
        if ((separator = File.separatorChar) == '\\')
            altSeparator = '/';
        else
            altSeparator = '\\';
    }

    /**
     * Returns null for a null path, an invalid prefix or a ".." that would climb above the prefix;
     * an empty path is returned as is.
     */
    public static String normalize(String path) {
        char separatorChar = PathNormalizer.separator;

        if (path == null)
            return null;
        int len = path.length();
        for (int i = 0; i < len; i++) {
            char ch = path.charAt(i);
            if (ch == 0) {
                throw new IllegalArgumentException(
                        "Null byte present in file/path name. There are no " +
                                "known legitimate use cases for such data, but several injection attacks may use it");
            }
        }
        int n = path.length();
        if (n == 0) return path;

        //前缀长度（盘符、UNC 主机名或 ~user），-1 表示路径非法
        int prefix = 2;
        char first = path.charAt(0);
        if (first == ':') {
            prefix = -1;
        } else if (n != 1) {
            if (first == '~') {
                int posUnix = path.indexOf('/', 1);
                int posWin = path.indexOf('\\', 1);
                if (posUnix == -1 && posWin == -1) {
                    prefix = n + 1;
                } else {
                    if (posUnix == -1) {
                        posUnix = posWin;
                    }
                    prefix = Math.min(posUnix, posWin == -1 ? posUnix : posWin) + 1;
                }
            } else {
                char second = path.charAt(1);
                // A drive letter keeps the default prefix of 2 unless a separator follows, so
                // "C:\x" gets 3 and "C:x" gets 2; a colon after a non-letter makes the path
                // invalid.
                if (second == ':') {
                    char drive = Character.toUpperCase(first);
                    if (drive >= 'A' && drive <= 'Z') {
                        if (n != 2 && isSeparator(path.charAt(2))) {
                            prefix = 3;
                        }
                    } else {
                        prefix = -1;
                    }
                } else if (!isSeparator(first) || !isSeparator(second)) {
                    prefix = isSeparator(first) ? 1 : 0;
                } else {
                    //UNC 路径，取主机名之后的位置
                    int posUnix = path.indexOf('/', 2);
                    int posWin = path.indexOf('\\', 2);
                    // A UNC form needs a host name followed by a separator; "//host" alone or
                    // three leading separators are invalid, while "//host/share" gets prefix 7.
                    if (posUnix == -1 && posWin == -1 || posUnix == 2 || posWin == 2) {
                        prefix = -1;
                    } else {
                        if (posUnix == -1) {
                            posUnix = posWin;
                        }
                        prefix = Math.min(posUnix, posWin == -1 ? posUnix : posWin) + 1;
                    }
                }
            }
        } else if (first != '~') {
            prefix = isSeparator(first) ? 1 : 0;
        }
        if (prefix < 0)
            return null;

        //多加两个字符
        int bufLen = n + 2;
        // One spare slot takes the appended separator; the other keeps the later copies in bounds,
        // since they move n-i chars starting at i+1 and so read one slot past the logical end.
        char[] array = new char[bufLen];
        path.getChars(0, path.length(), array, 0);

        char otherSeparator = PathNormalizer.separator;
        if (separatorChar == otherSeparator)
            otherSeparator = altSeparator;
        for (int i = 0; i < bufLen; i++) {
            if (array[i] == otherSeparator)
                array[i] = separatorChar;
        }

        //末尾补一个分隔符，便于统一处理
        boolean addSlash;
        // addSlash records whether the result keeps a trailing separator: true when the input had
        // one, and set later when the last segment is "." or "..".
        if (array[n - 1] != separatorChar) {
            array[n] = separatorChar;
            n++;
            addSlash = false;
        } else {
            addSlash = true;
        }

        // Cleanup starts one past the prefix, so separators inside the prefix, such as the two
        // leading ones of a UNC path, are never merged or removed.
        int start = prefix + 1;

        //合并重复的分隔符
        for (int i = start; i < n; i++) {
            if (array[i] == separatorChar && array[i - 1] == separatorChar) {
                System.arraycopy(array, i, array, i - 1, n - i);
                n--;
                i--;
            }
        }

        //去掉 "./"
        for (int i = start; i < n; i++) {
            // A "." counts as a segment only when a separator or the prefix end precedes it, so
            // "a/./b" becomes "a/b" but "x./" is untouched; a trailing "." leaves "a/." as "a/".
            if (array[i] == separatorChar && array[i - 1] == '.' &&
                    (i == start || array[i - 2] == separatorChar)) {
                if (i == n - 1)
                    addSlash = true;
                System.arraycopy(array, i + 1, array, i - 1, n - i);
                n -= 2;
                i--;
            }
        }

        //处理 "../"，回退到上一级目录
        int doubleDotStart = prefix + 2;
        for (int i = doubleDotStart; i < n; i++) {
            if (array[i] == separatorChar &&
                    array[i - 1] == '.' &&
                    array[i - 2] == '.' &&
                    (i == doubleDotStart || array[i - 3] == separatorChar)) {

                // A ".." directly after the prefix has no parent to remove, so "../a" and "/../a"
                // give null.
                if (i == doubleDotStart)
                    return null;
                if (i == n - 1) {
                    addSlash = true;
                }

                int j = i - 4;
                while (true) {
                    // No separator between the prefix and the parent: everything from the prefix
                    // through the ".." is dropped, so "a/../b" becomes "b", and scanning restarts
                    // near the start.
                    if (j < prefix) {
                        int from = i + 1;
                        System.arraycopy(array, from, array, prefix, n - i);
                        n -= from - prefix;
                        i = start;
                        break;
                    }
                    // Otherwise "parent/../" is removed and the separator before it kept, so
                    // "a/b/../c" becomes "a/c"; scanning resumes where the removed text began.
                    if (array[j] == separatorChar) {
                        int to = j + 1;
                        System.arraycopy(array, i + 1, array, to, n - i);
                        n -= i - j;
                        i = to;
                        break;
                    }
                    j--;
                }
            }
        }

        if (n <= 0)
            return "";
        // A result no longer than the prefix, such as "/" or "C:\", is returned whole so its root
        // separator is kept.
        if (n <= prefix) {
            return new String(array, 0, n);
        }
        if (addSlash)
            return new String(array, 0, n);
        return new String(array, 0, n - 1);
    }

    private static boolean isSeparator(char c) {
        return (c == '/') || (c == '\\');
    }
}
