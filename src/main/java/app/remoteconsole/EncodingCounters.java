package app.remoteconsole;

//
// EncodingCounters holds counts for statistical analysis of
// rectangle encoding counts.
//
public class EncodingCounters
{
    public int rawCount = 0;
    public int rreCount = 0;
    public int copyRectCount = 0;
    public int hextileCount = 0;
    public int zlibCount = 0;
    public int correCount = 0;
    public int tightCount = 0;
    public int zrleCount = 0;
    public int otherCount = 0;
    public int extraCount = 0;
    public int miscCount = 0;
    public int spareCount = 0;
  
    public void reset()
    {
    }
}
