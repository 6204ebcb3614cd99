package app.remoteconsole;

//
// VideoSettings holds the device's video settings of the current
// mode, as its video settings message carries them.
//
public class VideoSettings
{
    /**
     * Every value is 0 until something sets it from a video settings message.
     */
    public int brightness = 0;
    public int contrastRed = 0;
    public int contrastGreen = 0;
    public int contrastBlue = 0;
    public int clock = 0;
    public int phase = 0;
    public int horizontalOffset = 0;
    public int verticalOffset = 0;
    public int width = 0;
    public int height = 0;
    public int refreshRate = 0;
    public int verticalOffsetMax = 0;
  
    public void reset()
    {
    }
}
