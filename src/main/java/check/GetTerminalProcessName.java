/*
 * Prints short names of the current process's ancestors, each derived from that process's command
 * path.
 */
package check;

import java.util.Optional;

public class GetTerminalProcessName {

    public static void main(String[] args) {
        for(Optional<ProcessHandle> proc = ProcessHandle.current().parent(); proc.isPresent(); proc = proc.get().parent()) {
            System.out.println(getProcName(proc.get()));
        }
    }

    public static void main2(String[] args) {
        // Prints only the grandparent's name, and prints nothing if either parent is unavailable.
        ProcessHandle.current().parent().ifPresent(proc ->
                proc.parent().ifPresent(proc2 ->
                        System.out.println(getProcName(proc2))
                )
        );
    }

    private static String getProcName(ProcessHandle proc) {
        // Keeps the last segment after a slash or backslash, then cuts at the first space or dot,
        // so C:\bin\bash.exe gives bash.
        String[] arr = proc.info().command().orElse("").split("[\\\\/]");
        return arr[arr.length - 1].split("[ .]")[0];
    }

}
