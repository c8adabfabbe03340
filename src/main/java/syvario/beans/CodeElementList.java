/*
 * Keeps an ordered collection of CodeElement entries in the inherited vList and tracks a selection
 * by code rather than by position. Lookups by name or code scan the list in order and return the
 * first match. Reads by index return null past the end. Elsewhere callers fill a fresh list with
 * key/value elements and hand it to an HTTP call as request parameters. sort builds a clone
 * through setList, carrying the selected code, and orders the clone's vector with an insertion
 * sort driven by CodeComparable.compareTo.
 */
package syvario.beans;

import java.util.Vector;

public class CodeElementList extends SyvarioList {

	    private String sSelectedCode;
	   
    	private String removeSpecialChars(String s){
	    	StringBuffer sb = new StringBuffer ();
	    	for (int i=0;i<s.length();i++) {
	    		switch (s.charAt(i)) {
		    		case ' ':
		    		case '-':
		    		case '+':
		    		case '(':
		    		case ')':
		    		case '~':
		    		case ',' : break;
		    		default : sb.append(s.charAt(i));
	    		}
	    	}
	    	return sb.toString();
	    }
    	/**
        * Set up the list as a set of code elements with index values as codes.
        * @param ssList
    */
    public CodeElementList(String[] ssList) {
        // Codes are the array positions as strings, so {"red","blue"} yields ("0","red") and
        // ("1","blue"). sSelectedCode stays null here, unlike in the no-argument constructor.
        for(int i = 0; i < ssList.length; i++) {
            addCodeElement(new CodeElement(Integer.toString(i), ssList[i]));
        }
    }


    /*****************************************************************
    * Constructor
    * @param none
    * @return none
   *****************************************************************/
    public CodeElementList () {
		// Empty rather than null, so getSelectedIndex(true) can match an element whose code is the
		// empty string.
		sSelectedCode = "";
    }


    public String getSelectedCode () {
		return this.sSelectedCode;
    }

    public void setSelectedCode (String sCode) {
		sSelectedCode = sCode;
    }

    public void setSelectedIndex(int iSelectedIndex) {
        // A high out-of-range index gets null from elementAt and leaves the selection unchanged. A
        // negative index reaches Vector.elementAt and throws ArrayIndexOutOfBoundsException.
        CodeElement ce = elementAt(iSelectedIndex);
        if (ce != null) {
            setSelectedCode(ce.getCode());
        }
    }

    /**
     * Returns the position of the first element whose code equals the selection. It returns -1
     * when the selection is null, when it is empty and bAllowEmpty is false, or when no element
     * matches.
     */
    public int getSelectedIndex(boolean bAllowEmpty) {
        if(sSelectedCode == null) return -1;
        if(!bAllowEmpty && sSelectedCode.equals("")) return -1;
        for(int i = 0; i < vList.size(); i++) {
            CodeElement ce = (CodeElement) vList.elementAt(i);
            if(ce.getCode().equals(sSelectedCode)) return i;
        }
        return -1;
    }

    public int getSelectedIndex() {
        return getSelectedIndex(false);
    }

    /*****************************************************************
    * addCodeElement
    *      add a CodeElement information.
    * @param pCodeElement
    * @return none
   *****************************************************************/
   public void addCodeElement (CodeElement pCodeElement) {
		// Null arguments are dropped without notice, so this method never puts null into the list.
		if (pCodeElement != null)
			vList.addElement(pCodeElement);
   }

   /*****************************************************************
    * addCodeElementAt
    *      add a CodeElement information.
    * @param pCodeElement
    * @return none
   *****************************************************************/
   public void addCodeElementAt (CodeElement pCodeElement, int iIndex) {
		// Vector.insertElementAt throws ArrayIndexOutOfBoundsException when iIndex is negative or
		// greater than the size. An iIndex equal to the size appends.
		if (pCodeElement != null)
			vList.insertElementAt(pCodeElement,iIndex);
   }


    public CodeElement elementAt (int iIndex) {
		// Only the upper bound is checked, so a negative index throws from Vector.elementAt.
		if(vList.size() <= iIndex) return null;
	    return (CodeElement)vList.elementAt(iIndex);
	}

   /*****************************************************************
    * getFirstElement
    *      get the CodeElement information with its index = 0.
    * @param none
    * @return CodeElement.
   *****************************************************************/
   public CodeElement getFirstElement () {
		if (vList.size() > 0) {
			return (CodeElement)vList.elementAt(0);
		}
		else
			return null;
   }

   /*****************************************************************
    * getCodeElement
    *      get a CodeElement information with the specified name.
    * @param String pName.
    * @return CodeElement
   *****************************************************************/
   public CodeElement getCodeElement (String pName) {
		// Names rejected by the inherited isNull check return null without scanning. When names
		// repeat, the earliest element wins.
		if (isNull(pName))
			return null;
		for (int i=0; i < vList.size();i++) {
			CodeElement ceCodeElement = (CodeElement)vList.elementAt(i);
			if (ceCodeElement != null)
				if (ceCodeElement.getName().equals(pName))
					return ceCodeElement;
		}
		return null;
   }

    /*****************************************************************
    * getCodeElementByCode
    *      get a CodeElement information with the specified code.
    * @param String pCode.
    * @return CodeElement
   *****************************************************************/
   public CodeElement getCodeElementByCode (String pCode) {
		// Same scan as getCodeElement but keyed on code. With duplicate codes the earliest element
		// is returned.
		if (isNull(pCode))
			return null;
		for (int i=0; i < vList.size();i++) {
			CodeElement ceCodeElement = (CodeElement)vList.elementAt(i);
			if (ceCodeElement != null)
				if (ceCodeElement.getCode().equals(pCode))
					return ceCodeElement;
		}
		return null;
   }

   public int getIndexForCode (String pCode) {
        // Same scan as getCodeElementByCode, but yields the position, or -1 for a rejected or
        // unmatched code.
        if (isNull(pCode))
            return -1;
        for (int i=0; i < vList.size();i++) {
            CodeElement ceCodeElement = (CodeElement)vList.elementAt(i);
            if (ceCodeElement != null)
                if (ceCodeElement.getCode().equals(pCode))
                    return i;
        }
        return -1;
    }

    public CodeElement getSelectedElement() {
        // Unlike getSelectedIndex, there is no empty-selection check, so an empty selected code
        // matches an element with an empty code. A null selection matches nothing.
        for(int i = 0; i < vList.size(); i++) {
            CodeElement ce = (CodeElement) vList.elementAt(i);
            if(ce.getCode().equals(sSelectedCode)) return ce;
        }
        return null;
    }

    public String[] getCodeAsStringList () {
        // The result is parallel to the list order, so index i here and in getNameAsStringList
        // refer to the same element.
        String[] sList = new String[vList.size()];
        for(int i = 0; i < sList.length; i++) {
            sList[i] = ((CodeElement) vList.elementAt(i)).getCode();
        }
        return sList;
    }

    public String[] getNameAsStringList () {
        String[] sList = new String[vList.size()];
        for(int i = 0; i < sList.length; i++) {
            sList[i] = ((CodeElement) vList.elementAt(i)).getName();
        }
        return sList;
    }

    public boolean remove(CodeElement ce) {
        if(ce == null) return false;
        // Vector.removeElement compares with equals, which CodeElement does not override, so only
        // that same instance is removed.
        return vList.removeElement(ce);
    }

    public void removeCodeElementByCode (String pCode) {
		if (isNull(pCode))
			return;
		// Removes only the first element with the matching code; later duplicates stay.
		for (int i=0; i < vList.size();i++) {
			CodeElement ceCodeElement = (CodeElement)vList.elementAt(i);
			if (ceCodeElement.getCode().equals(pCode)) {
				vList.removeElementAt(i);
				break;
			}
		}
   }

    /*****************************************************************
    * sort
    *      sort the code element list.
    * @param none
    * @return CodeElementList sorted list.
   *****************************************************************/
   public CodeElementList sort () {
	    // The returned clone keeps the selected code, so selection by code still resolves after
	    // reordering.
	    CodeElementList cel = (CodeElementList) clone ();
	    insertionSort (cel.vList);
	    return cel;
   }

    @Override
    public Object clone () {
        CodeElementList returnList = new CodeElementList ();
        returnList.setList(vList);
        returnList.setSelectedCode(sSelectedCode);
        return returnList;
    }

    /**
     * Stable insertion sort: elements shift right while the left neighbour compares greater than
     * x, so equal keys keep their order. With names C,A,B: i=1 moves A in front, giving A,C,B. At
     * i=2, C shifts right and B lands before it, giving A,B,C.
     */
    public static void insertionSort(Vector vect) {
        for (int i=1; i < vect.size(); i++) {
            CodeComparable x = (CodeComparable) vect.elementAt(i);
            int j;
            for (j=i; (j > 0) && (((CodeComparable)vect.elementAt(j-1)).compareTo(x) > 0); j--)
                vect.setElementAt(vect.elementAt(j-1), j);
            vect.setElementAt(x, j);
        }
    }
}
