/**
 * Stand-in for the premium-SMS purchase service, which is not rebuilt here. It sends nothing and
 * always answers unpaid, so the purchase gate in GameLoop.checkContinue stays closed. Only a
 * test's own call can set paid; no argument, setting, file or date opens it.
 */
public final class CodeChecker
{
    static boolean paid = false;

    public static boolean check(String code, int count)
    {
        return paid;
    }
}
