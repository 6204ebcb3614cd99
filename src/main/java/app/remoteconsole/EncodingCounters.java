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
    public int newCount = 0;
    public int forCount = 0;
    public int caseCount = 0;
    public int intCount = 0;
  
    public void reset()
    {
    }
}
