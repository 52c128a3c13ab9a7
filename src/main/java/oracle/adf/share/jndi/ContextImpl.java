/*
 * Serves JNDI names from the Reference elements of a connections document loaded through a
 * DocumentBackingStore. Each Reference element may sit anywhere in the tree and holds its full
 * slash-separated name in its name attribute; sub-contexts are never stored, but made on lookup
 * for a name that some reference names start with, and they share the same document and store.
 * Reads scan the whole document on every call. Writes change the shared DOM and then have the
 * store save the whole document, unless the environment marks the context read-only. Lookup turns
 * an element into a javax.naming.Reference and hands it to NamingManager.getObjectInstance, so the
 * bound object is whatever a factory makes of it.
 */
package oracle.adf.share.jndi;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A naming context over the Reference elements of a connections document. A name with '/' in it,
 * such as dev/HR, is bound in the sub-context dev. Elements are matched by their local name.
 */
final class ContextImpl implements Context
{
    /**
     * Local names of the document's parts: a Reference with name and className, an optional
     * Factory with className, and RefAddresses holding StringRefAddr elements with addrType and a
     * Contents text.
     */
    private static final String REFERENCE = "Reference";
    private static final String NAME_ATTR = "name";
    private static final String CLASS_NAME_ATTR = "className";
    private static final String FACTORY = "Factory";
    private static final String REF_ADDRESSES = "RefAddresses";
    private static final String STRING_REF_ADDR = "StringRefAddr";
    private static final String ADDR_TYPE_ATTR = "addrType";
    private static final String CONTENTS = "Contents";

    /**
     * Parses names as CompositeName, which splits on '/' like the names stored in the document.
     */
    private static final NameParser sParser = CompositeName::new;

    /**
     * Each context holds its own copy, so addToEnvironment on one context does not reach
     * sub-contexts already made from it.
     */
    private final Hashtable<Object, Object> mEnv;
    private final DocumentBackingStore mStore;
    /**
     * Shared by this context and every sub-context made from it, so a write through one is seen by
     * all of them.
     */
    private final Document mDocument;
    /** The sub-context's name followed by '/', or "" for the whole document. */
    private final String mPrefix;

    ContextImpl(Hashtable<?, ?> env, DocumentBackingStore store, Document document, String prefix)
    {
        mEnv = new Hashtable<Object, Object>(env);
        mStore = store;
        mDocument = document;
        mPrefix = prefix;
    }

    /**
     * Returns the object of the Reference bound under name, this context for "", or the
     * sub-context of the names that start with name and '/'.
     */
    public Object lookup(String name) throws NamingException
    {
        // Returning this for "" lets list("") and listBindings("") work on this context through
        // getContext.
        if (name.isEmpty())
            return this;

        // Names are relative to this context: in sub-context "dev/", lookup("HR") looks for
        // "dev/HR".
        String fullName = mPrefix + name;
        Element ref = findReference(fullName);
        if (ref != null)
        {
            try
            {
                // The name passed is the relative one, with this context as the name context; with
                // no usable factory, getObjectInstance returns the Reference itself.
                return NamingManager.getObjectInstance(readReference(ref), new CompositeName(name), this, mEnv);
            }
            catch (NamingException e)
            {
                // NamingExceptions pass through unchanged, so only other failures are wrapped.
                throw e;
            }
            catch (Exception e)
            {
                throw DocumentBackingStore.namingException("Cannot create the object of " + name, e);
            }
        }
        // An exact match is checked first: when both "dev" and "dev/HR" are bound, lookup("dev")
        // gives dev's object, not a sub-context.
        for (Element e : getElements(mDocument.getDocumentElement(), REFERENCE))
        {
            // Deeper names count too: "dev/x/y" also makes lookup("dev") return a context with
            // prefix "dev/".
            if (e.getAttribute(NAME_ATTR).startsWith(fullName + "/"))
                return new ContextImpl(mEnv, mStore, mDocument, fullName + "/");
        }
        throw new NameNotFoundException(name);
    }

    public Object lookup(Name name) throws NamingException
    {
        return lookup(name.toString());
    }

    /**
     * There are no links, so this is an ordinary lookup.
     */
    public Object lookupLink(String name) throws NamingException
    {
        return lookup(name);
    }

    public Object lookupLink(Name name) throws NamingException
    {
        return lookup(name.toString());
    }

    /**
     * Lists the references directly in the context that name gives.
     */
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException
    {
        // A name bound to a reference throws NotContextException; a missing name throws
        // NameNotFoundException from lookup.
        ContextImpl ctx = getContext(name);
        List<NameClassPair> pairs = new ArrayList<NameClassPair>();
        for (Element e : ctx.getOwnReferences())
            pairs.add(new NameClassPair(ctx.getRelativeName(e), e.getAttribute(CLASS_NAME_ATTR)));
        return new ListEnumeration<NameClassPair>(pairs);
    }

    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException
    {
        return list(name.toString());
    }

    /**
     * Lists the references directly in the context that name gives, with their objects.
     */
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException
    {
        ContextImpl ctx = getContext(name);
        List<Binding> bindings = new ArrayList<Binding>();
        for (Element e : ctx.getOwnReferences())
        {
            String relativeName = ctx.getRelativeName(e);
            // Each object is built here through lookup, so one reference whose factory fails makes
            // the whole listing throw.
            bindings.add(new Binding(relativeName, e.getAttribute(CLASS_NAME_ATTR), ctx.lookup(relativeName)));
        }
        return new ListEnumeration<Binding>(bindings);
    }

    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException
    {
        return listBindings(name.toString());
    }

    /**
     * Binds a Reference, or a Referenceable's reference, under a name that is not bound yet.
     */
    public void bind(String name, Object obj) throws NamingException
    {
        put(name, obj, false);
    }

    public void bind(Name name, Object obj) throws NamingException
    {
        bind(name.toString(), obj);
    }

    /**
     * Binds a Reference, or a Referenceable's reference, under name, replacing what was bound.
     */
    public void rebind(String name, Object obj) throws NamingException
    {
        put(name, obj, true);
    }

    public void rebind(Name name, Object obj) throws NamingException
    {
        rebind(name.toString(), obj);
    }

    /**
     * Removes the reference bound under name, if any.
     */
    public void unbind(String name) throws NamingException
    {
        checkWritable();
        // The read-only check runs first, so even unbinding a name that is not bound fails on a
        // read-only context.
        Element ref = findReference(mPrefix + name);
        // An unbound name is ignored, and the store is not written.
        if (ref != null)
        {
            // The element is removed from whatever parent holds it, not only from the root.
            ref.getParentNode().removeChild(ref);
            mStore.store(mDocument);
        }
    }

    public void unbind(Name name) throws NamingException
    {
        unbind(name.toString());
    }

    /**
     * Binds the reference of oldName under newName instead.
     */
    public void rename(String oldName, String newName) throws NamingException
    {
        checkWritable();
        // Both names are relative to this context, so in "dev/" renaming HR to FIN stores the name
        // "dev/FIN".
        Element ref = findReference(mPrefix + oldName);
        if (ref == null)
            throw new NameNotFoundException(oldName);
        if (findReference(mPrefix + newName) != null)
            throw new NameAlreadyBoundException(newName);
        // Only the name attribute changes; the class, factory and addresses stay as they were.
        ref.setAttribute(NAME_ATTR, mPrefix + newName);
        mStore.store(mDocument);
    }

    public void rename(Name oldName, Name newName) throws NamingException
    {
        rename(oldName.toString(), newName.toString());
    }

    public void destroySubcontext(String name) throws NamingException
    {
        // Sub-contexts exist only through reference names, so there is nothing to destroy.
        throw new OperationNotSupportedException("Sub-contexts are not destroyed");
    }

    public void destroySubcontext(Name name) throws NamingException
    {
        destroySubcontext(name.toString());
    }

    public Context createSubcontext(String name) throws NamingException
    {
        // A sub-context appears by itself once a name under it is bound.
        throw new OperationNotSupportedException("Sub-contexts are not created");
    }

    public Context createSubcontext(Name name) throws NamingException
    {
        return createSubcontext(name.toString());
    }

    public NameParser getNameParser(String name)
    {
        // The same parser is returned for any name.
        return sParser;
    }

    public NameParser getNameParser(Name name)
    {
        return sParser;
    }

    public String composeName(String name, String prefix) throws NamingException
    {
        // For example, composeName("HR", "dev") gives "dev/HR".
        return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
    }

    public Name composeName(Name name, Name prefix) throws NamingException
    {
        // Cloning keeps the caller's prefix Name unchanged by addAll.
        return ((Name) prefix.clone()).addAll(name);
    }

    public Object addToEnvironment(String propName, Object propVal)
    {
        // Changing the read-only key here affects checkWritable on later writes through this
        // context.
        return mEnv.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName)
    {
        return mEnv.remove(propName);
    }

    public Hashtable<?, ?> getEnvironment()
    {
        // A clone, so a caller's changes can't reach this context's environment.
        return (Hashtable<?, ?>) mEnv.clone();
    }

    public void close()
    {
    }

    public String getNameInNamespace()
    {
        // Drops the trailing '/': prefix "dev/" gives "dev", and the root context gives "".
        return mPrefix.isEmpty() ? "" : mPrefix.substring(0, mPrefix.length() - 1);
    }

    private void put(String name, Object obj, boolean replace) throws NamingException
    {
        // Checked before anything else, so a read-only context never reaches the document.
        checkWritable();
        Element old = findReference(mPrefix + name);
        if ((old != null) && !replace)
            throw new NameAlreadyBoundException(name);

        // getReference runs before the tree is touched, so a rejected object leaves the document
        // unchanged.
        Element ref = writeReference(mPrefix + name, getReference(obj));
        // A new binding is appended under the root; a replaced one keeps the old element's place.
        if (old == null)
            mDocument.getDocumentElement().appendChild(ref);
        else
            old.getParentNode().replaceChild(ref, old);
        mStore.store(mDocument);
    }

    private void checkWritable() throws OperationNotSupportedException
    {
        // Only the string "true" makes the context read-only; any other value, including
        // Boolean.TRUE, leaves it writable.
        if ("true".equals(mEnv.get(AdfJndiHelper.READ_ONLY_FILESYSTEM_BACKING_STORE)))
            throw new OperationNotSupportedException("The context is read-only");
    }

    private ContextImpl getContext(String name) throws NamingException
    {
        Object obj = lookup(name);
        if (!(obj instanceof ContextImpl))
            throw new NotContextException(name);
        return (ContextImpl) obj;
    }

    private Element findReference(String fullName)
    {
        for (Element e : getElements(mDocument.getDocumentElement(), REFERENCE))
        {
            // Names are compared exactly; when two elements share a name, the first in document
            // order wins.
            if (fullName.equals(e.getAttribute(NAME_ATTR)))
                return e;
        }
        return null;
    }

    /** Returns the Reference elements whose names are directly in this context. */
    private List<Element> getOwnReferences()
    {
        List<Element> refs = new ArrayList<Element>();
        for (Element e : getElements(mDocument.getDocumentElement(), REFERENCE))
        {
            String name = e.getAttribute(NAME_ATTR);
            // With prefix "dev/", "dev/HR" is kept and "dev/x/y" and "prod/A" are not; with prefix
            // "" only names without '/' are kept, so sub-contexts never appear in a listing.
            if (name.startsWith(mPrefix) && (name.indexOf('/', mPrefix.length()) == -1))
                refs.add(e);
        }
        return refs;
    }

    private String getRelativeName(Element ref)
    {
        return ref.getAttribute(NAME_ATTR).substring(mPrefix.length());
    }

    private static Reference readReference(Element e)
    {
        // The search covers all descendants, so the first Factory at any depth under the reference
        // is used; none gives a null factory class.
        List<Element> factory = getElements(e, FACTORY);
        Reference ref = new Reference(e.getAttribute(CLASS_NAME_ATTR),
                                      factory.isEmpty() ? null : factory.get(0).getAttribute(CLASS_NAME_ATTR),
                                      null);
        // Addresses are found at any depth under the reference and always read back as
        // StringRefAddr, with the first Contents text or null.
        for (Element addr : getElements(e, STRING_REF_ADDR))
        {
            List<Element> contents = getElements(addr, CONTENTS);
            ref.add(new StringRefAddr(addr.getAttribute(ADDR_TYPE_ATTR),
                                      contents.isEmpty() ? null : contents.get(0).getTextContent()));
        }
        return ref;
    }

    private Element writeReference(String fullName, Reference ref)
    {
        Element e = createElement(REFERENCE);
        e.setAttribute(NAME_ATTR, fullName);
        e.setAttribute(CLASS_NAME_ATTR, ref.getClassName());
        // The Factory element is written only when the reference names a factory class.
        if (ref.getFactoryClassName() != null)
        {
            Element factory = (Element) e.appendChild(createElement(FACTORY));
            factory.setAttribute(CLASS_NAME_ATTR, ref.getFactoryClassName());
        }
        // RefAddresses is written even when the reference has no addresses.
        Element addrs = (Element) e.appendChild(createElement(REF_ADDRESSES));
        for (Enumeration<RefAddr> it = ref.getAll(); it.hasMoreElements();)
        {
            RefAddr addr = it.nextElement();
            Element stringAddr = (Element) addrs.appendChild(createElement(STRING_REF_ADDR));
            stringAddr.setAttribute(ADDR_TYPE_ATTR, addr.getType());
            // Contents holds String.valueOf(content), so a null content reads back later as the
            // text "null".
            stringAddr.appendChild(createElement(CONTENTS)).setTextContent(String.valueOf(addr.getContent()));
        }
        return e;
    }

    /** Creates an element in the namespace and with the prefix of the document's root. */
    private Element createElement(String localName)
    {
        Element root = mDocument.getDocumentElement();
        String prefix = root.getPrefix();
        // Matching the root's namespace and prefix keeps new elements findable by local name in
        // getElements.
        return mDocument.createElementNS(root.getNamespaceURI(),
                                         (prefix == null) ? localName : prefix + ":" + localName);
    }

    private static Reference getReference(Object obj) throws NamingException
    {
        if (obj instanceof Reference)
            return (Reference) obj;
        if (obj instanceof Referenceable)
            return ((Referenceable) obj).getReference();
        // Any other object has no way to become a Reference element.
        throw new OperationNotSupportedException("Only a Reference or a Referenceable is bound");
    }

    private static List<Element> getElements(Element parent, String localName)
    {
        // Searches every descendant of parent, in any namespace, in document order; the copy to a
        // list keeps the result stable while callers change the tree.
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        List<Element> elements = new ArrayList<Element>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++)
            elements.add((Element) nodes.item(i));
        return elements;
    }

    /** A NamingEnumeration over a list. */
    private static final class ListEnumeration<T> implements NamingEnumeration<T>
    {
        private final Iterator<T> mIterator;

        /**
         * The list is complete before the enumeration exists, so later binds or unbinds don't
         * change a listing already returned.
         */
        ListEnumeration(List<T> list)
        {
            mIterator = list.iterator();
        }

        public boolean hasMore()
        {
            return mIterator.hasNext();
        }

        public T next()
        {
            return mIterator.next();
        }

        public boolean hasMoreElements()
        {
            return mIterator.hasNext();
        }

        public T nextElement()
        {
            return mIterator.next();
        }

        /**
         * Nothing to release; the enumeration holds only an iterator over its own list.
         */
        public void close()
        {
        }
    }
}
