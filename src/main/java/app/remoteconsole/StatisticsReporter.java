/*
 * Once a second the reporter writes a status line to the console panel. The line gives the bytes
 * in and out over that interval and, optionally, the frames counted. start must supply both byte
 * sources before the timer is started, because report uses them on every tick. countFrame and
 * takeFrameCount share frameCount under this object's monitor.
 */
package app.remoteconsole;

public class StatisticsReporter implements java.awt.event.ActionListener
{
    ByteCountSource inStats, outStats;
    ServerConsolePanelBase consolePanel;
    ActionTimer timer;
    boolean showFps = false;
    int frameCount = 0;

    StatisticsReporter (ServerConsolePanelBase consolePanel)
    {
	this.consolePanel = consolePanel;
	// The timer is given a 1000 ms period with this object as listener, so each count covers about
	// one second and reads as a per-second rate.
	timer = new ActionTimer(1000, this);
    }

    public void start (ByteCountSource inStats, ByteCountSource outStats)
    {
	this.inStats = inStats;
	this.outStats = outStats;
	timer.start();
    }

    public void setShowFps (boolean show)
    {
	showFps = show;
    }

    public void countFrame ()
    {
	synchronized (this)
	{
	    frameCount++;
	}
    }

    private int takeFrameCount ()
    {
	synchronized (this)
	{
	    int ret = frameCount;
	    frameCount = 0;
	    return ret;
	}
    }

    // Called when the timer strikes a 1000mSec "click".
    public void actionPerformed (java.awt.event.ActionEvent evt)
    {
	report();
    }
	
    private void report ()
    {
	String message = "";
	ByteCount statsIn = inStats.takeCount();
	// The output source reports its bytes through getAvailableCount, which also resets it, rather
	// than through takeCount.
	int statsOut = outStats.getAvailableCount();
	if (showFps)
	{
	    // The message starts with a space, giving for example " Fps: 12 In: 2 KB/s Out: 300 B/s".
	    message = message + " Fps: " + takeFrameCount();
	}
	message = message + " In: " + formatRate(statsIn.value);
	message = message + " Out: " + formatRate(statsOut);
	consolePanel.setStatusText(message);
    }

    private String formatRate (int rate)
    {
	String rateString;
	// The test is strictly greater, so 1024 shows as "1024 B/s", while 3000 shows as "2 KB/s"
	// through integer division.
	if (rate > 1024)
	{
	    rateString = Integer.toString(rate / 1024) + " KB/s";
	} else
	{
	    rateString = Integer.toString(rate) + " B/s";
	}
	return rateString;
    }
}
