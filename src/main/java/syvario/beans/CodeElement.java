/*
 * Holds one code/name pair with an optional description and type, all defaulting to empty strings.
 * Instances order by name through compareTo, which is the order CodeElementList.insertionSort
 * produces.
 */
package syvario.beans;

public class CodeElement implements CodeComparable {

    /// name
    private String sName = "";

    /// code associated with name
    private String sCode = "";

    /// description associated with name
    private String sDescription = "";

    /// type associated with name
    private String sType = "";

    /**
     * Leaves code, description and type at their empty-string field defaults.
     */
    public CodeElement () {
		sName = "";
    }

    public CodeElement (String pCode, String pName) {
		sName = pName;
		sCode = pCode;
    }

    public CodeElement (String pCode, String pName, String pDescription) {
		sName = pName;
		sCode = pCode;
		sDescription = pDescription;
    }

    public void setName (String pName) {
		sName = pName;
    }

    public String getName () {
		return sName;
    }

    /**
     * @param sType The sType to set.
     */
    public void setType(String sType) {
        this.sType = sType;
    }

    /**
     * @return Returns the sType.
     */
    public String getType() {
        return sType;
    }

    public void setDescription (String pDescription) {
		sDescription = pDescription;
    }

    public String getDescription () {
		return sDescription;
    }

    public String getCode() {
		return sCode;
    }

    public void setCode(String pParameter) {
		sCode = pParameter;
    }

    /**
     * Casts the argument to CodeElement, so any other type throws ClassCastException. The order is
     * case-sensitive String order of names, so "B" sorts before "a".
     */
    public int compareTo(Object obj1) {
	    CodeElement ce = (CodeElement) obj1;
	    return getName().compareTo(ce.getName());
	}
}
