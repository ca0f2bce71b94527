/*
 * Copies bytes from one stream to another in 128-byte chunks on the thread that runs it, stopping
 * at end of stream or on any I/O error.
 */
package oracle.sb.maven.plugin.exec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExecStreamPump implements Runnable
{
  private InputStream _is;
  private OutputStream _os;

  public ExecStreamPump(InputStream is, OutputStream os)
  {
    _is = is;
    _os = os;
  }

  public void run()
  {
    byte[] buf = new byte[128];
    int length;

    try
    {
      // read returns -1 at end of stream, which ends the loop.
      while ((length = _is.read(buf)) > 0)
        _os.write(buf, 0, length);
    }
    catch (IOException e)
    { /* ignore, nothing to do */ }
  }
}
