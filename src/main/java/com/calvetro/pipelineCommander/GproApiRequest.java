/*
 * Wraps a remote HTTP lookup service that translates between uniprot, swissprot, gi, genbank and
 * gene identifiers, GO terms and enzymes. Each lookup builds a URL from the host preference, a
 * fixed path and the URL-encoded key, then fetches it with doGetRequest or sends a batch through
 * DoPostRequest. The JSON reply is bound by Gson to one of the nested target classes. The
 * String-returning get methods return raw JSON, while the Instance methods parse it and turn I/O
 * failures into null. subject2go chains a GO lookup with per-code enzyme lookups to build a
 * four-part summary.
 */
package com.calvetro.pipelineCommander;

import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GproApiRequest {
    
    /**
     * Runs subject2go once with a fixed key and prints the returned list; an IOException from the
     * request is printed instead.
     */
    public static void main(String[] args) {
        try {
            List<String> gi = GproApiRequest.subject2go("Uncharacterized%2520protein%2520002L");
            System.out.println("gi: "+Arrays.toString(gi.toArray(new String[gi.size()])));
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Gson target for enzyme replies. Identity rests on ecid alone, so HashSet-based callers such
     * as getEnzymeByGo(List) keep one enzyme per ecid whatever its description or go value.
     */
    public static class Enzyme{
        public String ecid;
        public String ec_desc;
        public String go;

        @Override
        public String toString() {
            StringBuilder builder= new StringBuilder();
            builder.append("Id: "+ecid+"\n");
            builder.append("Description: "+ec_desc+"\n");
            builder.append("GO: "+go);
            return builder.toString();
        }

        @Override
        public int hashCode() {
            return ecid.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // An Enzyme whose ecid is null equals nothing, not even itself, and an object of
            // another type is never equal.
            if (obj instanceof Enzyme) {
                if (ecid != null) {
                    return ecid.equals(((Enzyme)obj).ecid); 
                }
                
            }
            return false;
            
            
        }
        
    }
    
    /**
     * Gson target for go/get_go_data replies. toString prints only name, term_type and acc,
     * leaving out id and the three int flags.
     */
    public static class GoData{
        public int id;
        public String name;
        public String term_type;
        public String acc;
        public int is_obsolete;        
        public int is_root;
        public int is_relation;

        @Override
        public String toString() {
            StringBuilder builder= new StringBuilder();
            builder.append("Name: "+name+"\n");
            builder.append("Term type: "+term_type+"\n");
            builder.append("Acc: "+acc);
            return builder.toString();
        }
        
        
    }
    
    /**
     * Gson target for GO-by-subject, description or swissprot replies. go holds free text with
     * embedded GO codes, and evidence holds semicolon-separated codes that getEnzyme splits.
     */
    public static class GoEvidence{
        public String go;
        public String evidence;

        @Override
        public String toString() {
            StringBuilder builder= new StringBuilder();
            builder.append("GO: "+go+"\n");
            builder.append("EV: "+evidence);
            return builder.toString();
        }
        
        /**
         * Counts every "GO:" marker, including ones with no digits after them. For "GO:abc GO:123"
         * it gives 2, while getGoCodes returns just one code, so the two can differ.
         */
        public int getGoCount(){
            return StringUtils.countMatches(go, "GO:");
        }
        
        public List<String> getGoCodes(){
            return getGoCodes(this.go);
        }
        
        /**
         * Collects, in text order, every "GO:" followed by one or more digits. Blank or
         * whitespace-only input returns an empty list, and a null argument is not checked before
         * trim. Example: "GO:0005524; GO:0016887" gives [GO:0005524, GO:0016887].
         */
        public static List<String> getGoCodes(String go){
            List<String> listGoCodes=new ArrayList<>();
            if (go.trim().isEmpty()) {
                return listGoCodes;
            }
            
            Pattern pattern = Pattern.compile("GO:\\d+");
            Matcher m = pattern.matcher(go);
            
            // Each search restarts at the end of the previous match, so matches never overlap. The
            // loop ends when find(start) fails, which sets start to -1.
            int start=0;
            while (start!=-1) {
                if (m.find(start)) {
                    String match = m.group().trim();
                    listGoCodes.add(match);
                    start = m.end();
                } else {
                    start = -1;
                }
            }
            
            return listGoCodes;
        }
        
        /**
         * Reads the evidence field, not go. Whitespace-only evidence gives an empty list.
         */
        public List<String> getEnzyme(){
            List<String> listEnzymeCodes = new ArrayList<>();
            if (this.evidence.trim().isEmpty()){
                return listEnzymeCodes;
            }
                
            String[] parts = this.evidence.split(";");
            for (String p : parts) {
                if (!p.trim().isEmpty()) {
                    listEnzymeCodes.add(p.trim());
                }
            }
            
            return listEnzymeCodes;
        }
        
    }
    
    /**
     * Single-field Gson targets. With no naming annotations, each JSON property must match the
     * Java field name exactly, or the field stays null.
     */
    public static class Gi{
        public String gi;
        
    }
    
    public static class AccessionSwissprot{
        public String accession_swissprot;
        
    }
    
    public static class AccessionUniprot{
        public String accession_uniprot;
        
    }
    
    public static class AccessionGenbank{
        public String accession_genbank;
        
    }
    
    public static class Go{
        public String go_id;
        
    }
    
    public static class Interpro{
        public String interpro;
        
    }
    
    public static class Gene{
        public String gene_name;
        
    }
    
    private static String sanitizeUrl(String url){
        Pattern pattern = Pattern.compile("(http[s]?://)(.+)");        
        Matcher m = pattern.matcher(url);
        if (m.matches()) {
            return m.group(1)+m.group(2).replace("//", "/");
        }
        return url;
    }
    
    private static String getHost(){
        String host = PreferenceManager.getInstance().get("ssh_host", "http://gpro-api.example");        
        if(!host.startsWith("http://")) {host = "http://" + host;}  
        return host;
    }
    
    /**
     * Sanitizes the URL, opens it and reads the whole body as one string. A malformed URL or a
     * connection failure is thrown as IOException, and the finally block closes the reader even
     * when a read fails.
     */
    private static String doGetRequest(String urlLocation) throws IOException{
        urlLocation = sanitizeUrl(urlLocation);
        
        URL url = new URL(urlLocation);
        BufferedReader in = new BufferedReader(
                new InputStreamReader(url.openStream(), "UTF-8"));
        
        StringBuilder builder= new StringBuilder();
        String line;
        try {
            // readLine strips the line terminators, so a multi-line JSON body is joined into one
            // line. That is harmless for JSON. The stream is decoded as UTF-8.
            while ((line = in.readLine()) != null) {                
                builder.append(line);
            }
        } finally {
            
            in.close();
        }
        
        return builder.toString();
    }
    
    /**
     * Each converter follows the same shape: host plus a fixed path plus the key, URL-encoded as
     * UTF-8 so a slash or space in the key cannot change the path. The key becomes one segment.
     * When Gson yields no object, this method returns an empty string rather than null.
     */
    public static String uniprot2gi(String key) throws IOException{
        String host = getHost();
        
        String url = host+"/gpro/GPRO_API_V5/public/index.php/uniprot/to_gi/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        Gi sv = gson.fromJson(jsonResponse, Gi.class);
        System.out.println("aqui");
        if (sv != null) {
            return sv.gi;
        }else{
            return "";
        }
    }
    
    /**
     * Assumes the reply parses to an object. A body that Gson reads as null makes the field access
     * throw.
     */
    public static String uniprot2AccessionSwissprot(String key) throws IOException{
        String host = getHost();
        
        String url =host+ "/gpro/GPRO_API_V5/public/index.php/uniprot/to_accession_swissprot/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        AccessionSwissprot sv = gson.fromJson(jsonResponse, AccessionSwissprot.class);
        return sv.accession_swissprot;
    }
    
    /**
     * Maps a JSON array of {go_id} objects to their ids in array order. Elements without go_id
     * contribute null entries, so the list length always equals the array length.
     */
    public static List<String> uniprot2go(String key) throws IOException{
        String host = getHost();
        
        String url =host+ "/gpro/GPRO_API_V5/public/index.php/uniprot/to_go/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        Go[] sv = gson.fromJson(jsonResponse, Go[].class);
        List<String> listValues=new ArrayList<>();
        for (Go s : sv) {
            listValues.add(s.go_id);
        }  
        
        return listValues;
    }
    
    /**
     * Same array-to-list mapping as uniprot2go, taking the interpro field of each element.
     */
    public static List<String> uniprot2interpro(String key) throws IOException{
        String host = getHost();
        
        String url =host+ "/gpro/GPRO_API_V5/public/index.php/uniprot/to_interpro/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        Interpro[] sv = gson.fromJson(jsonResponse, Interpro[].class);
        List<String> listValues=new ArrayList<>();
        for (Interpro s : sv) {
            listValues.add(s.interpro);
        }  
        
        return listValues;
    }
    
    /**
     * Same array-to-list mapping, taking gene_name. The gi and genbank variants instead expect a
     * single object.
     */
    public static List<String> uniprot2geneName(String key) throws IOException{
        String host = getHost();
        
        String url =host+ "/gpro/GPRO_API_V5/public/index.php/uniprot/to_gene_name/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        Gene[] sv = gson.fromJson(jsonResponse, Gene[].class);
        List<String> listValues=new ArrayList<>();
        for (Gene s : sv) {
            listValues.add(s.gene_name);
        }  
        
        return listValues;
    }
    
    /**
     * Parsed counterpart of getAccessionSwissprotByGi, which calls the same path but returns the
     * raw JSON.
     */
    public static String gi2accessionSwissprot(String key) throws IOException{
        String host = getHost();
        
        String url = host+"/gpro/GPRO_API_V5/public/index.php/gi/to_accession_swissprot/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        AccessionSwissprot sv = gson.fromJson(jsonResponse, AccessionSwissprot.class);
        return sv.accession_swissprot;
    }
    
    public static String gi2accessionUniprot(String key) throws IOException{
        String host = getHost();
        
        String url = host+"/gpro/GPRO_API_V5/public/index.php/gi/to_accession_uniprot/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        AccessionUniprot sv = gson.fromJson(jsonResponse, AccessionUniprot.class);
        return sv.accession_uniprot;
    }
    
    /**
     * Expects one JSON object here, unlike uniprot2geneName, which expects an array.
     */
    public static String gi2geneName(String key) throws IOException{
        String host = getHost();
        
        String url = host + "/gpro/GPRO_API_V5/public/index.php/gi/to_gene_name/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        Gene sv = gson.fromJson(jsonResponse, Gene.class);
        return sv.gene_name;
    }
    
    public static List<String> gi2go(String key) throws IOException{
        String host = getHost();
        
        String url = host + "/gpro/GPRO_API_V5/public/index.php/gi/to_go/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        Go[] sv = gson.fromJson(jsonResponse, Go[].class);
        List<String> listValues=new ArrayList<>();
        for (Go s : sv) {
            listValues.add(s.go_id);
        }  
        
        return listValues;
    }
    
    public static String swissprot2accessionUniprot(String key) throws IOException{
        String host = getHost();
        
        String url = host + "/gpro/GPRO_API_V5/public/index.php/swissprot/to_accession_uniprot/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        AccessionUniprot sv = gson.fromJson(jsonResponse, AccessionUniprot.class);
        return sv.accession_uniprot;
    }
    
    /**
     * Like uniprot2gi, this returns an empty string when Gson produces no object.
     */
    public static String swissprot2gi(String key) throws IOException{
        String host = getHost();
        
        String url = host + "/gpro/GPRO_API_V5/public/index.php/swissprot/to_gi/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        Gi sv = gson.fromJson(jsonResponse, Gi.class);
        if (sv != null) {
            return sv.gi;
        }
        return "";
    }
    
    public static List<String> swissprot2go(String key) throws IOException{
        String host = getHost();
        
        String url = host + "/gpro/GPRO_API_V5/public/index.php/swissprot/to_go/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        Go[] sv = gson.fromJson(jsonResponse, Go[].class);
        List<String> listValues=new ArrayList<>();
        for (Go s : sv) {
            listValues.add(s.go_id);
        }
        
        return listValues;
    }
    
    public static String gene2accessionGenbank(String key) throws IOException{
        String host = getHost();
        
        String url = host + "/gpro/GPRO_API_V5/public/index.php/gene/to_accession_genbank/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        AccessionGenbank sv = gson.fromJson(jsonResponse, AccessionGenbank.class);
        return sv.accession_genbank;
    }
    
    /**
     * Unlike uniprot2gi and swissprot2gi, there is no null guard before reading gi.
     */
    public static String gene2gi(String key) throws IOException{
        String host = getHost();
        
        String url = host + "/gpro/GPRO_API_V5/public/index.php/gene/to_gi/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        Gi sv = gson.fromJson(jsonResponse, Gi.class);
        return sv.gi;
    }
    
    public static String genbank2gene_name(String key) throws IOException{
        String host = getHost();
        
        String url = host + "/gpro/GPRO_API_V5/public/index.php/genbank/to_gene_name/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        Gene sv = gson.fromJson(jsonResponse, Gene.class);
        return sv.gene_name;
    }
    
    public static List<String> subject2go(String key) throws IOException{
        String host = getHost();
        
        String url = host+"/gpro/GPRO_API_V5/public/index.php/subject/to_go/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        GoEvidence sv = gson.fromJson(jsonResponse, GoEvidence.class);
        
        List<String> listValues=new ArrayList<>();
        
        listValues.add(String.valueOf(sv.getGoCount()));
        listValues.add(sv.go);
        listValues.add(sv.evidence);
        
        List<String> goCodes = GoEvidence.getGoCodes(sv.go);
        // goCodes is a List, so overload resolution picks getEnzymeByGo(List), which makes one GET
        // per code. It does not pick the batched POST overload for Collection.
        Collection<Enzyme> listEnzymes = getEnzymeByGo(goCodes);
        if(listEnzymes==null || listEnzymes.isEmpty()){
            listValues.add("");
            return listValues;
        }
        
        List<String> listEnzymeCodes=new ArrayList<>();
        
        // Blank ids are skipped and repeats are kept out by contains. The order comes from HashSet
        // iteration, so the joined string has no fixed ordering.
        for(Enzyme enzyme: listEnzymes){
            if (!enzyme.ecid.trim().isEmpty() && !listEnzymeCodes.contains(enzyme.ecid)) {
                listEnzymeCodes.add(enzyme.ecid);                
            }
        }           
        
        listValues.add(StringUtils.join(listEnzymeCodes, ";"));
        return listValues;
    }
    
    /**
     * Joins the single enzyme reply as "ecid:ec_desc". Missing fields show up as the text "null".
     */
    public static String go2enzyme(String key) throws IOException{
        String host = getHost();
        
        String url = host+"/gpro/GPRO_API_V5/public/index.php/go/to_enzyme/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        Enzyme sv = gson.fromJson(jsonResponse, Enzyme.class);
        return sv.ecid+":"+sv.ec_desc;
    }
    
    public static String go2accessionSwissprot(String key) throws IOException{
        String host = getHost();
        
        String url = host + "/gpro/GPRO_API_V5/public/index.php/go/to_accession_swissprot/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        AccessionSwissprot sv = gson.fromJson(jsonResponse, AccessionSwissprot.class);
        return sv.accession_swissprot;
    }
    
    public static String go2accessionUniprot(String key) throws IOException{
        String host = getHost();
        
        String url = host+"/gpro/GPRO_API_V5/public/index.php/go/to_accession_uniprot/"+URLEncoder.encode(key,"UTF-8");
        String jsonResponse = doGetRequest(url);
        
        Gson gson = new Gson();
        AccessionUniprot sv = gson.fromJson(jsonResponse, AccessionUniprot.class);
        return sv.accession_uniprot;
    }
    
    /**
     * Builds the host with the same rule as getHost and returns the undecoded JSON body.
     */
    public static String getAccessionSwissprotByGi(String key) throws IOException{
        String host = PreferenceManager.getInstance().get("ssh_host", "http://gpro-api.example");        
        if(!host.startsWith("http://")) {host = "http://" + host;}  
        String url = host+ "/gpro/GPRO_API_V5/public/index.php/gi/to_accession_swissprot/"+URLEncoder.encode(key,"UTF-8");
        
        return doGetRequest(url);
    }
    
    /**
     * Get Enzyme information by Go
     */
    public static String getEnzymeByGo(String goCode) throws IOException{
        String host = PreferenceManager.getInstance().get("ssh_host", "http://gpro-api.example");
        if(!host.startsWith("http://")) {host = "http://" + host;}
        String url = host+ "/gpro/GPRO_API_V5/public/index.php/enzyme/get_by_go/"+URLEncoder.encode(goCode,"UTF-8");
        
        return doGetRequest(url);
    }
    
    /**
     * Sends every code in the collection's iteration order as a repeated "gos[]" parameter in one
     * POST. The reply is returned as raw text.
     */
    public static String getEnzymeByGo(Collection<String> goCode) throws IOException {
        String host = PreferenceManager.getInstance().get("ssh_host", "http://gpro-api.example");
        if(!host.startsWith("http://")) {host = "http://" + host;}
        String url = host + "/gpro/GPRO_API_V5/public/index.php/enzyme/get_by_gos";

        DoPostRequest postRequest = new DoPostRequest();
        postRequest.setURL(url);

        for (String go : goCode) {
            postRequest.addParamters("gos[]", go);
        }

        return postRequest.doPost();
    }
    
    /**
     * Makes one GET per code through getEnzymeInstanceByGo. A code whose request fails yields null
     * and is skipped, so the result may be a partial union. An empty list makes no requests and
     * returns an empty set.
     */
    public static Collection<Enzyme> getEnzymeByGo(List<String> listGoCodes){
        
        Set<Enzyme> listEnzymes=new HashSet<>();
        
        for(String goCode: listGoCodes){
            List<Enzyme> enzymeSubList = getEnzymeInstanceByGo(goCode);
            if (enzymeSubList!=null) {
                // addAll on a HashSet keeps the first enzyme seen for an ecid and ignores later
                // ones with the same ecid.
                listEnzymes.addAll(enzymeSubList);
            }
            
        }
        
        return listEnzymes;
    }
    
    /**
     * Get GO data by Swissprot accession
     */
    public static String getGoBySwissprotAccession(String swissprotAccession) throws IOException{
        String host = PreferenceManager.getInstance().get("ssh_host", "http://gpro-api.example");
        if(!host.startsWith("http://")) {host = "http://" + host;}
        
        
        String url = host+ "/gpro/GPRO_API_V5/public/index.php/go/get_by_swissprot_accession/"+URLEncoder.encode(swissprotAccession,"UTF-8");

        return doGetRequest(url);
    }
    
    /**
     * Batch form of the swissprot lookup: each accession becomes a repeated "accessions[]" POST
     * parameter.
     */
    public static String getGoBySwissprotAccession(List<String> swissprotAccessions) throws IOException {
        String host = PreferenceManager.getInstance().get("ssh_host", "http://gpro-api.example");
        if(!host.startsWith("http://")) {host = "http://" + host;}
        
        
        String url = host + "/gpro/GPRO_API_V5/public/index.php/go/get_by_swissprot_accessions";

        DoPostRequest postRequest = new DoPostRequest();
        postRequest.setURL(url);

        for (String accession : swissprotAccessions) {
            postRequest.addParamters("accessions[]", accession);
        }

        return postRequest.doPost();
    }
    
    /**
     * Get GO data by Description
     */
    public static String getGoByDescription(String description) throws IOException{
        String host = PreferenceManager.getInstance().get("ssh_host", "http://gpro-api.example");
        if(!host.startsWith("http://")) {host = "http://" + host;}
        
        String url = host+ "/gpro/GPRO_API_V5/public/index.php/go/get_by_description/"+URLEncoder.encode(description,"UTF-8");

        return doGetRequest(url);
    }
    
    /**
     * Batch form of the description lookup: each description becomes a repeated "descriptions[]"
     * POST parameter.
     */
    public static String getGoByDescription(List<String> descriptions) throws IOException {
        String host = PreferenceManager.getInstance().get("ssh_host", "http://gpro-api.example");
        if(!host.startsWith("http://")) {host = "http://" + host;}
        
        
        String url = host + "/gpro/GPRO_API_V5/public/index.php/go/get_by_descriptions";

        DoPostRequest postRequest = new DoPostRequest();
        postRequest.setURL(url);

        for (String description : descriptions) {
            postRequest.addParamters("descriptions[]", description);
        }

        return postRequest.doPost();
    }
    
    /**
     * Get GO data by GO id
     */
    public static String getGoDataById(String goId) throws IOException{
        String host = PreferenceManager.getInstance().get("ssh_host", "http://gpro-api.example");
        if(!host.startsWith("http://")){host = "http://" + host;}
        
        
        String url = host+ "/gpro/GPRO_API_V5/public/index.php/go/get_go_data/"+URLEncoder.encode(goId,"UTF-8");

        return doGetRequest(url);
    }
    
    /**
     * An IOException is swallowed without output and null is returned. Gson parse errors are
     * runtime exceptions and are not caught here.
     */
    public static GoData getGoDataByIdInstance(String goId){
        try {
            String response = getGoDataById(goId);
            Gson gson = new Gson();
            GoData go = gson.fromJson(response, GoData.class);
            return go;
        } catch (IOException e) {
        }
        
        return null;
    }
    
    /**
     * Silent on IOException like getGoDataByIdInstance, so a null result does not tell a failed
     * request apart from an empty reply.
     */
    public static GoEvidence getGoByDescriptionInstance(String description){
        try {
            String response = getGoByDescription(description);
            Gson gson = new Gson();
            GoEvidence go = gson.fromJson(response, GoEvidence.class);
            return go;
        } catch (IOException e) {
        }
        
        return null;
    }
    
    /**
     * The TypeToken keeps the List element type at runtime so Gson builds GoEvidence objects
     * rather than maps. Unlike the single-item version, this method also catches any other
     * exception, such as a JSON syntax error, prints it and returns null.
     */
    public static List<GoEvidence> getGoByDescriptionInstance(List<String> descriptions){
        try {
            String response = getGoByDescription(descriptions);
            Gson gson = new Gson();
            List<GoEvidence> go = gson.fromJson(response, new TypeToken<List<GoEvidence>>(){}.getType());
            return go;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    
    /**
     * Get GO evidence by Swissprot Accession
     */
    public static GoEvidence getGoBySwissprotAccessionInstance(String swissprotAccession){
        try {
            String response = getGoBySwissprotAccession(swissprotAccession);
            Gson gson = new Gson();
            GoEvidence go = gson.fromJson(response, GoEvidence.class);
            return go;
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Batch counterpart that expects a JSON array of GoEvidence. Only IOException is caught here,
     * so a malformed array still throws.
     */
    public static List<GoEvidence> getGoBySwissprotAccessionInstance(List<String> swissprotAccessions){
        try {
            String response = getGoBySwissprotAccession(swissprotAccessions);

            Gson gson = new Gson();
            List<GoEvidence> go = gson.fromJson(response, new TypeToken<List<GoEvidence>>(){}.getType());
            return go;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
    
    /**
     * Get instance of Enzyme class by GO
     */
    public static List<Enzyme> getEnzymeInstanceByGo(String goCode){
        try {
            String response = getEnzymeByGo(goCode);
            
            Gson gson = new Gson();
            List<Enzyme> enzymes = gson.fromJson(response, new TypeToken<List<Enzyme>>(){}.getType());
            return enzymes;
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * goCode is a Collection here, so the call binds to the POST overload and fetches all codes in
     * one request.
     */
    public static List<Enzyme> getEnzymeInstanceByGo(Collection<String> goCode) {
        try {
            String response = getEnzymeByGo(goCode);

            Gson gson = new Gson();
            List<Enzyme> enzymes = gson.fromJson(response, new TypeToken<List<Enzyme>>(){}.getType());
            return enzymes;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
