/**
 * Prints at most the first ten characters of a fixed string; here all six.
 */
public class Test {
    public static void main(String[] args) {
        String s = "-12 00";
        System.out.println(s.substring(0, Math.min(10, s.length())));
    }
}
