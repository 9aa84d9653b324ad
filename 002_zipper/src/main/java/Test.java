/**
 * Prints how many fields a sample order line yields when split on "||" with a limit of 38.
 */
public class Test {
	
	public static void main(String[] args) {
		String s = "15812585||2827302||||3022321||3||1||116.424881||40.051411||望春园||万达广场||2013-12-23||0||2||0||3||9081||16099||||2013-12-23||2013-12-23||||||||1||||||1||||||0||102||1||1||||0||0||0";
		
		System.out.println(s.split("\\|\\|", 38).length);
	}

}
