package oracle.sb.maven.plugin.exec;

import java.io.OutputStream;

/**
 * Pumps the output of a process into a stream on a thread of its own.
 */
public class ExecStreamHandler
{
  private Thread _thread;
  private OutputStream _os;

  public ExecStreamHandler(Process process, OutputStream os)
  {
    _os = os;
    _thread = new Thread(new ExecStreamPump(process.getInputStream(), os));
  }

  public void start()
  {
    _thread.start();
  }

  /**
   * Returns once all the output has been written.
   */
  public void stop()
    throws Exception
  {
    _thread.join();
    _os.flush();
  }
}
