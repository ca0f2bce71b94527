/*
 * Runs a shell script through Exec and checks three things: all of its output reaches the given
 * stream, the environment reaches the script, and a nonzero exit code yields false. A last run
 * without a work dir must also succeed.
 */
package oracle.sb.maven.plugin.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecTest
{
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void streamsAllOutputPassesTheEnvironmentAndReportsTheExitCode()
    throws Exception
  {
    File script = _tmp.newFile("run.sh");
    // Two hundred lines give the output pump real work; every one of them must be in the stream
    // once execute returns.
    FileUtils.writeStringToFile(script,
      "for i in $(seq 1 200); do echo \"line $i $GREETING\"; done\nexit $CODE\n", "UTF-8");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Exit code 3 must yield false.
    assertFalse(run(script, "3", out));
    String[] lines = out.toString("UTF-8").split("\n");
    assertEquals(200, lines.length);
    assertEquals("line 1 hello", lines[0]);
    assertEquals("line 200 hello", lines[199]);

    // Exit code 0 must yield true.
    assertTrue(run(script, "0", new ByteArrayOutputStream()));

    // without a work dir the script runs in the current directory
    Exec exec = new Exec(script.getPath());
    exec.setOutputStream(new ByteArrayOutputStream());
    assertTrue(exec.execute());
  }

  private boolean run(File script, String code, ByteArrayOutputStream out)
    throws Exception
  {
    // GREETING appears in every output line, and CODE becomes the script's exit code.
    Map<String,String> env = new HashMap<String,String>();
    env.put("GREETING", "hello");
    env.put("CODE", code);
    Exec exec = new Exec(script.getPath());
    exec.setWorkDir(_tmp.getRoot());
    exec.setEnv(env);
    exec.setOutputStream(out);
    return exec.execute();
  }
}
