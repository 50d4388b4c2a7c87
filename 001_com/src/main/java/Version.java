/**
 * Prints the fixed version string to standard output when run directly.
 */
public class Version
{
    private static final String VERSION = "5.9.5";
    
    
    public static void main(String[] args)
    {
        System.out.println(VERSION);
    }
}
