/**
 * Prints a fixed version string to standard output when run as a program.
 */
public class Version {

	public static void main(String args[]){
		System.out.println("v5.5"); 
	}
}
