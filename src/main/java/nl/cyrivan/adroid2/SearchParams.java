/*
 * Builds the query for the API's find endpoint from the user's stored settings. fillFromDB must
 * run first: it keeps the SettingsDB reference and fills the filter fields, choosing either the
 * location settings or the typed search terms, and it resumes the last seen id when the filter is
 * unchanged. getSearchUrl turns the non-default fields into a JSON object, records the filter's
 * MD5 under "lastsearch", and returns the encoded URL. That hash is the state shared between
 * calls: a later fillFromDB compares it with the new filter to decide whether "highid" still
 * applies.
 */
package nl.cyrivan.adroid2;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchParams
{
    Integer regio   = 0;
    Integer prio1   = 0;
    Integer dienst  = 0;

    String  postcodes    = "";
    String  woonplaatsen = "";
    String  gemeenten    = "";
    String  capcodes     = "";
    String  diensten     = "";

    Integer straal    = 0;
    Integer lifeline = 0;

    SettingsDB settings;
    long id = 0;

    /**
     * Base address comes from SettingsDB.isBeta(); the endpoint path is appended to it in
     * getSearchUrl.
     */
    public String getAPIurl()
    {
        if (SettingsDB.isBeta())
        {
            return "https://beta.service.example/api2/";
        }
        else
        {
            return "https://www.service.example/api2/";
        }
    }

    /**
     * Fingerprints the current filter so fillFromDB can tell whether the filter changed since the
     * last search. It returns "" when MD5 is unavailable.
     */
    public String getFilterMD5()
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            return "";
        }

        // Fields are joined with "@" in a fixed order, so with all defaults the input is
        // "0@0@@@@@@0@0". Any change in field order changes every stored hash. dienst and id are
        // not part of it.
        String filter = regio + "@" + prio1 + "@" + diensten + "@" + postcodes + "@" + woonplaatsen + "@" + gemeenten + "@" + capcodes + "@" + straal + "@" + lifeline;

        md.update(filter.getBytes());

        byte[    ] bytes = md.digest();
        StringBuffer res = new StringBuffer();

        for (int i = 0; i < bytes.length; i++)
        {
            // Each byte is masked to 0..255 before hex conversion, so negative bytes don't come
            // out sign-extended.
            res.append(Integer.toHexString(0xFF & bytes[i]));
        }

        return res.toString();
    }

    public SettingsDB getSettings()
    {
        return settings;
    }

    public void setSettings(SettingsDB settings)
    {
        this.settings = settings;
    }

    public Integer getRegio()
    {
        return regio;
    }

    public void setRegio(Integer regio)
    {
        this.regio = regio;
    }

    public Integer getPrio1()
    {
        return prio1;
    }

    public void setPrio1(Integer prio1)
    {
        this.prio1 = prio1;
    }

    public Integer getDienst()
    {
        return dienst;
    }

    public void setDienst(Integer dienst)
    {
        this.dienst = dienst;
    }

    public String getPostcodes()
    {
        return postcodes;
    }

    public void setPostcodes(String postcodes)
    {
        this.postcodes = postcodes;
    }

    public String getWoonplaatsen()
    {
        return woonplaatsen;
    }

    public void setWoonplaatsen(String woonplaatsen)
    {
        this.woonplaatsen = woonplaatsen;
    }

    public String getGemeenten()
    {
        return gemeenten;
    }

    public void setGemeenten(String gemeenten)
    {
        this.gemeenten = gemeenten;
    }

    public Integer getStraal()
    {
        return straal;
    }

    public void setStraal(Integer straal)
    {
        this.straal = straal;
    }

    public Integer getLifeline()
    {
        return lifeline;
    }

    public void setLifeline(Integer lifeline)
    {
        this.lifeline = lifeline;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }




    /**
     * Assigns only the fields the chosen settings touch. diensten, lifeline, prio1 and straal are
     * always reset, while postcodes, woonplaatsen, gemeenten, regio and capcodes keep any earlier
     * value on this instance. A non-numeric "usegps", "locatie", "zoek_regio" or "zoek_straal"
     * makes parseInt throw out of this method.
     */
    public void fillFromDB(SettingsDB db)
    {

        this.settings = db;

        Integer usegps = Integer.parseInt(settings.get("usegps", "1"));

        if (usegps == 1)
        {
            Integer loctype = Integer.parseInt(settings.get("locatie", "1"));

            // Only location types 1, 3, 4 and 5 set a field. Any other value leaves all location
            // fields unchanged.
            switch (loctype)
            {
                case 1:
                    postcodes = settings.get("loc_postcode"  , "1000AA");
                    break;

                case 3:
                    postcodes = settings.get("loc_postcode4" , "1000");
                    break;

                case 4:
                    woonplaatsen = settings.get("loc_woonplaats", "AMSTERDAM");
                    break;

                case 5:
                    gemeenten = settings.get("loc_gemeente"   , "AMSTERDAM");
                    break;

            }

        }
        else
        {
            // The typed search terms are tried in order postcode, then place, then municipality,
            // and only the first non-blank one is used. Region and capcode are applied on top of
            // it independently.
            if (!(settings.get("zoek_postcode","").trim().isEmpty()))
            {
                postcodes    = settings.get("zoek_postcode" ,"");
            }
            else if (!(settings.get("zoek_plaats","").trim().isEmpty()))
            {
                woonplaatsen = settings.get("zoek_plaats" ,"");
            }
            else if (!(settings.get("zoek_gemeente","").trim().isEmpty()))
            {
                gemeenten    = settings.get("zoek_gemeente" ,"");
            }

            if (!(settings.get("zoek_regio","").trim().isEmpty()))
            {
                regio    = Integer.parseInt(settings.get("zoek_regio" ,"0"));
            }

            if (!(settings.get("zoek_capcode","").trim().isEmpty()))
            {
                capcodes     = settings.get("zoek_capcode" ,"");
            }
        }

        if ( settings.getBoolean("all_life",false) )
        {
            lifeline = 1;
        }
        else
        {
            lifeline = 0;
        }

        Boolean toon_amb    = settings.getBoolean("toon_ambulance" ,true);
        Boolean toon_brw    = settings.getBoolean("toon_brandweer" ,true);
        Boolean toon_dar    = settings.getBoolean("toon_dares"     ,true);
        Boolean toon_lif    = settings.getBoolean("toon_lifeliner" ,true);
        Boolean toon_knr    = settings.getBoolean("toon_knrm"      ,true);
        Boolean toon_pol    = settings.getBoolean("toon_politie"   ,true);

        if ( settings.getBoolean("toon_prio1",false) )
        {
            prio1 = 1;
        }
        else
        {
            prio1 = 0;
        }

        straal = Integer.parseInt(settings.get("zoek_straal","0"));

        diensten  = "";

        // Only filter on services when some, but not all, are selected
        if ((toon_amb) || (toon_brw) || (toon_dar) || (toon_lif) || (toon_knr) || (toon_pol)  )
        {
            if ((!toon_amb) || (!toon_brw) || (!toon_dar) || (!toon_lif) || (!toon_knr) || (!toon_pol)  )
            {
                if (toon_amb) { diensten += ";3"; }
                if (toon_brw) { diensten += ";2"; }
                if (toon_dar) { diensten += ";7"; }
                if (toon_knr) { diensten += ";4"; }
                if (toon_lif) { diensten += ";5"; }
                if (toon_pol) { diensten += ";1"; }
            }
        }

        // The "*" default can never equal a hex digest, so a first run keeps id at 0.
        String last = settings.get("lastsearch", "*").trim();

    // The saved "highid" is reused as the minimum id only when the filter hash equals the one
    // stored by the previous getSearchUrl. A changed filter searches from the start.
    if (last.compareTo(getFilterMD5()) == 0)
    {
        try
        {
            id = Long.parseLong(settings.get("highid", "0"));
        }
        catch (Exception e)
        {
            id = 0;
        }
    }

    }


    /**
     * Returns either the URL or an error text, so callers cannot tell them apart by type. Each
     * filter is added only when it differs from its empty or zero default, and "limit" is always
     * 100.
     */
    public String getSearchUrl()
    {
        JSONObject obj = new JSONObject();
        String fault = "";

        try
        {

            if (!postcodes.equals(""))
            {
              obj.put("postcode4",toArray(postcodes));
            }

            if (!gemeenten.equals(""))
            {
                obj.put("gemeenten",toArray(gemeenten));
            }

            if (!woonplaatsen.equals(""))
            {
                obj.put("plaatsen",toArray(woonplaatsen));
            }

            if (!capcodes.equals(""))
            {
                obj.put("capcodes",toArray(capcodes));
            }

            if (!diensten.equals(""))
            {
                obj.put("diensten",toArray(diensten));
            }

            if (regio != 0)
            {
                obj.put("regios",toArray(String.valueOf(regio)));
            }

            if (dienst != 0)
            {
                obj.put("dienst",dienst);
            }

            if (prio1 != 0)
            {
                obj.put("prio1",prio1);
            }


            if (id != 0)
            {
               obj.put("minid",id);
            }

            if (straal != 0)
            {
                obj.put("straal",straal.intValue());
            }


            if (lifeline != 0)
            {
                obj.put("lifeliners",1);
            }

            obj.put("limit",100);

        }
        catch (Exception e) { fault = (fault.equals("")?"":", ") + "EXU: " + e.getMessage(); }

        // This is stored before the URL is built and even if building fails. The next fillFromDB
        // therefore treats this filter as already searched.
        settings.set("lastsearch",getFilterMD5());
        String url = "";

        try
        {
            // The whole JSON text is URL-encoded as UTF-8 into a single path segment after
            // "find/".
            url  = getAPIurl() + "find/" + URLEncoder.encode(obj.toString(), "utf-8");
        }
        catch (Exception e)
        {
            fault = "Character encoding error";
        }

        if (!fault.equals("")) { return fault; } else { return url; }

    }


    /**
     * Splits a ";"-separated list into a JSON array of trimmed items and skips empty pieces. For
     * example, ";3;2" gives ["3","2"], because the leading separator yields an empty first piece.
     * It returns null for "".
     */
    private JSONArray toArray(String value)
    {

        if (!value.equals(""))
        {
            JSONArray obj = new JSONArray();
            try
            {
                String data[] = value.split(";");
                for (int i = 0; i < data.length; i++)
                {
                    try
                    {
                        if (!data[i].isEmpty())
                        {
                            obj.put(data[i].trim());
                        }
                    }
                    catch (Exception e ) { }
                }

                return obj;

            }
            catch (Exception e)
            {
                return null;
            }
        }

        return null;
    }


}
