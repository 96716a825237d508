package standin.users;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in data: the users and groups that the WebSphere admin client and the Access Manager PD
 * API stand-ins serve, read from a plain text file. One entry a line, words separated by blanks
 * (so no name holds a blank); empty lines and lines starting with '#' are skipped:
 * <pre>
 * admin &lt;name&gt; &lt;password&gt;        the account the stand-in accepts; any other name or password is refused
 * user  &lt;id&gt; &lt;first&gt; &lt;last&gt;       a user
 * group &lt;name&gt; &lt;member&gt;...       a group; a member is a user id or a group name
 * role  &lt;name&gt; &lt;member&gt;...       (WebSphere only) a security role and the users and groups it is given to
 * </pre>
 * Entries keep the order of the file.
 */
public class UserFile
{
    private final Map<String, Map<String, List<String>>> d_kinds = new HashMap<>();

    public UserFile(String file) throws IOException
    {
        for (String line : Files.readAllLines(Paths.get(file)))
        {
            String[] w = line.trim().split("\\s+");
            if (w.length < 2 || w[0].startsWith("#"))
                continue;
            d_kinds.computeIfAbsent(w[0], k -> new LinkedHashMap<>()).put(w[1], Arrays.asList(w).subList(2, w.length));
        }
    }

    /** The names of one kind (user, group, role), in file order. */
    public List<String> names(String kind)
    {
        return new ArrayList<>(d_kinds.getOrDefault(kind, new LinkedHashMap<>()).keySet());
    }

    /** The words after the name, or null when there is no such entry. */
    public List<String> get(String kind, String name)
    {
        return d_kinds.getOrDefault(kind, new LinkedHashMap<>()).get(name);
    }

    public boolean accepts(String admin, String password)
    {
        List<String> pw = get("admin", admin);
        return pw != null && pw.size() == 1 && pw.get(0).equals(password);
    }

    /** A pattern is "*" (everything) or one exact name. */
    public static boolean matches(String name, String pattern)
    {
        return pattern.equals("*") || pattern.equals(name);
    }
}
