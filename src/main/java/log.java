/**
 * Trace output of the program: messages and exceptions go to the console.
 */
public class log
{
    static void trace(String msg)
    {
        System.out.println(msg);
    }

    static void traceException(Throwable ex)
    {
        ex.printStackTrace(System.out);
    }
}
