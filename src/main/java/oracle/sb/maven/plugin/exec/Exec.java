/*
 * Runs a script as a child process through a platform shell and reports whether it exited with
 * code zero. Callers build it with the script, optionally set arguments, environment, working
 * directory and output stream, then call execute. That call builds the command with getCommand,
 * starts the process and passes it with the output stream to a stream handler before waiting for
 * exit.
 */
package oracle.sb.maven.plugin.exec;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class for executing shell scripts with existing Java API.
 */
public class Exec
{
  //  The script is always invoked via a shell (cmd on Windows, bash otherwise).
  //  Output is written to System.out unless another stream is set.

  private String _script;
  private List<String> _args;
  private File _workDir;
  private OutputStream _outputStream;
  private Map<String,String> _env;


  /**
   * getOS maps every name without "windows" to linux, so bash is used on any other system.
   */
  private static enum OS { windows, linux }

  public Exec(String script)
  {
    assert script != null;
    _script = script;
    _args = Collections.emptyList();
    _outputStream = System.out;
    _workDir = null;  // current working dir
  }


  public void setArgs(String...args)
  {
    setArgs(Arrays.asList(args));
  }

  public void setArgs(List<String> args)
  {
    assert args != null;
    // The list is stored as given and appended after the script in getCommand.
    _args = args;
  }

  public void setEnv(Map<String,String> env)
  {
    // Left null, the child inherits this process's environment unchanged; otherwise the entries
    // are added over it.
    _env = env;
  }

  public void setWorkDir(File workDir)
  {
    assert workDir != null;
    _workDir = workDir;
  }

  public void setOutputStream(OutputStream out)
  {
    assert out != null;
    _outputStream = out;
  }


  /**
   * Execute a command
   */
  public boolean execute()
    throws Exception
  {
    List<String> command = getCommand();
    ProcessBuilder pb = new ProcessBuilder(command);
    // A null directory, the default, runs the child in the current working directory.
    pb.directory(_workDir);
    // With stderr merged into stdout, the single input stream carries all of the child's output.
    pb.redirectErrorStream(true);

    Map<String,String> env = pb.environment();
    if (_env != null)
      env.putAll(_env);

    Process process = pb.start();
    ExecStreamHandler streamHdlr = new ExecStreamHandler(process, _outputStream);
    streamHdlr.start();

    int exit = -1;

    try
    {
      process.waitFor();
      exit = process.exitValue();

      // The handler is stopped only after the process has exited.
      streamHdlr.stop();

      try { process.getInputStream().close(); } catch (Exception e) {}
      try { process.getErrorStream().close(); } catch (Exception e) {}
    }
    finally
    {
      // The finally block runs even if waitFor is interrupted, so the child is destroyed on that
      // path as well.
      process.destroy();
    }

    return (exit == 0);
  }


  /**
   * Build final command line for a particular OS
   */
  protected List<String> getCommand()
  {
    List<String> command = new ArrayList<String>();
    switch (getOS())
    {
      case windows:
        command.add("cmd");
        command.add("/c");
        break;

      case linux:
        command.add("bash");
        break;

      default:
        throw new IllegalStateException("Unrecognized OS");
    }
    // Example: script run.sh with args a and b gives [bash, run.sh, a, b] on Linux and [cmd, /c,
    // run.sh, a, b] on Windows.
    command.add(_script);
    command.addAll(_args);

    return command;
  }

  private static OS getOS()
  {
    String name = System.getProperty("os.name").toLowerCase(Locale.US);
    return (name.contains("windows") ? OS.windows : OS.linux);
  }
}
