// Stand-in for the vendor class iaik.asn1.ConstructedType: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1;

import java.util.Enumeration;
import java.util.Vector;

/** An ASN.1 type made of components. */
public abstract class ConstructedType extends ASN1Object {

  protected Vector<ASN1Object> content = new Vector<>();

  public void addComponent(ASN1Object component) {
    content.addElement(component);
  }

  public int countComponents() {
    return content.size();
  }

  public ASN1Object getComponentAt(int index) {
    return content.elementAt(index);
  }

  public Enumeration getComponents() {
    return content.elements();
  }

  public Object getValue() {
    return getComponents();
  }

  public String toString() {
    return getAsnType() + " " + content;
  }
}
