/*
 * Holds the arguments of a function call as a case-insensitive map from key to Variable, plus an
 * ordered key list that gives each argument a position. Named keys go into that list lowercased,
 * while positional values get Integer keys numbered from 1, so the list can mix strings and
 * integers. Lookups by name build a Key and unwrap the stored Variable to its value, and lookups
 * by position read the key from the list first. The Set and Enumeration views yield Variables and
 * unwrap them to values or keys, and duplicate rebuilds a copy through the array constructor.
 */
package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.Key;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArgumentCollection extends CaseInsensitiveMap implements MemoryTrackable
{
  // Keys in the order the arguments were added; positional access goes through this list
  private List entryOrderValues = new ArrayList(4);

  /**
   * Pairs keys[i] with values[i], storing null when values is shorter. A null key is skipped and
   * the value at its index is dropped, because the trailing loop starts at keys.length. Example:
   * keys ["a","b"] and values [1,2,3] store a=1 and b=2, then append 3 through add under key 3,
   * giving the order list ["a","b","3"].
   */
  public ArgumentCollection(Object[] keys, Object[] values)
  {
    int count = 0;

    if (keys != null)
    {
      count = keys.length;
      for (int i = 0; i < count; i++)
      {
        Object key = keys[i];
        if (key != null)
        {
          Object value = null;
          if (values.length > i)
            value = values[i];
          this.entryOrderValues.add(key.toString().toLowerCase());
          Variable variable = new Variable(key.toString());
          variable.setContainer(this);
          variable.set(value);
          super.put(key, variable);
        }
      }
    }

    // Values beyond the named keys are added positionally, after the arguments already held
    while (count < values.length)
    {
      add(size(), values[count]);
      count++;
    }
  }

  /**
   * keys lists the declared parameters and is put first, so they take positions 1..n even when
   * namedArgs has no value for them. Then each named entry is added, and finally the entries of a
   * nested argumentCollection map. Neither pass overwrites an argument that already holds a
   * non-null value.
   */
  public ArgumentCollection(Object[] keys, Map namedArgs)
  {
    if (keys != null)
    {
      int count = keys.length;
      for (int i = 0; i < count; i++)
      {
        Object key = keys[i];
        Object value = namedArgs.get(key);
        put(key, value);
      }
    }

    Iterator entryIterator = namedArgs.entrySet().iterator();
    while (entryIterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)entryIterator.next();
      Object key = entry.getKey();
      Object value = entry.getValue();
      // The argumentCollection entry itself is not an argument; its contents are merged in the
      // last pass instead.
      if ((key != null) && (key.toString().equalsIgnoreCase("argumentCollection")))
        continue;
      key = normalizeKey(key);
      handleParametrizedArgs(key, value);
    }

    Object argsObj = namedArgs.get("argumentCollection");

    // Only a Map-valued argumentCollection is merged; any other value is ignored.
    if ((argsObj != null) && ((argsObj instanceof Map)))
    {
      Map args = (Map)argsObj;
      Iterator argIterator = args.keySet().iterator();
      while (argIterator.hasNext())
      {
        Object argKey = argIterator.next();
        Object argValue = args.get(argKey);
        argKey = normalizeKey(argKey);
        handleParametrizedArgs(argKey, argValue);
      }
    }
  }

  // Turns string keys starting with a digit 1-9 into Integer positions where they parse
  private Object normalizeKey(Object key)
  {
    if (!(key instanceof String))
      return key;
    String stringKey = (String) key;
    if (stringKey.length() != 0)
    {
      switch (stringKey.charAt(0))
      {
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        try
        {
          // Strings that start with a nonzero digit but do not parse, such as "1a" or a number
          // beyond int range, fall through and stay string keys. "0" and "01" never reach here,
          // because '0' is not a case.
          return Integer.parseInt(stringKey);
        }
        catch (Throwable t)
        {
        }
      }
    }

    return key;
  }

  // A 1-based Integer key fills the argument at that position if it is still unset
  private void handleParametrizedArgs(Object key, Object value)
  {
    if ((key instanceof Integer))
    {
      // keyIndex is never negative, because normalizeKey only yields integers from 1 up. Example:
      // key 2 maps to index 1. If the second argument's value is null, the value goes under that
      // argument's name. Otherwise the Integer key is kept, and put stores it as "2".
      int keyIndex = ((Integer) key).intValue() - 1;
      if ((keyIndex < this.entryOrderValues.size()) && (get(this.entryOrderValues.get(keyIndex)) == null))
      {
        key = this.entryOrderValues.get(keyIndex);
      }
    }

    // A null value counts as unset, so an earlier null argument can be filled here, while a
    // non-null one is never replaced.
    if (get(key) == null)
      put(key, value);
  }

  /**
   * pos is 0-based, unlike the 1-based positions arrayGetAt accepts.
   */
  public Object get(int pos)
  {
    if (pos < this.entryOrderValues.size())
      return get(getKey(pos));
    return null;
  }

  /**
   * Any key is converted with toString, so Integer 3 and "3" reach the same entry.
   */
  public Object get(Object key)
  {
    return get(Key.getInstance(key.toString()));
  }

  /**
   * Returns null both for a missing key and for a non-Variable entry, so callers cannot tell these
   * apart from a stored null.
   */
  public Object get(Key key)
  {
    Object found = super.get(key);
    if ((found instanceof Variable))
    {
      Variable variable = (Variable) found;
      return variable.value;
    }

    return null;
  }

  public Variable getVariable(int pos)
  {
    if (pos < this.entryOrderValues.size())
    {
      Object found = super.get(getKey(pos));
      if ((found instanceof Variable))
        return (Variable) found;
    }

    return null;
  }

  public Variable getVariable(String key)
  {
    Object found = super.get(key);
    if ((found instanceof Variable))
      return (Variable) found;
    return null;
  }

  protected Object getKey(int pos)
  {
    return this.entryOrderValues.get(pos);
  }

  /**
   * Presence is judged by value, so an argument that is in the order list with a null value
   * reports false here. put still treats it as present through containsKeyForVariable.
   */
  public boolean containsKey(Object key)
  {
    Object found = get(key);
    return found != null;
  }

  private boolean containsKeyForVariable(Key key)
  {
    boolean contains = false;
    Object found = super.get(key);
    if ((found instanceof Variable))
      contains = true;

    return contains;
  }

  /**
   * The order list grows only when no Variable is stored under the key yet, so putting an existing
   * argument again updates its value in place and keeps its position. Returns the previous value,
   * or null for a new key.
   */
  public Object put(Object key, Object value)
  {
    Key keyObj = Key.getInstance(key.toString());
    if (!containsKeyForVariable(keyObj))
      this.entryOrderValues.add(key.toString().toLowerCase());
    Object existing = super.get(keyObj);
    Object result = null;
    if ((existing instanceof Variable))
    {
      Variable variable = (Variable) existing;
      result = variable.value;
      variable.set(value);
    }
    else
    {
      Variable variable = new Variable(key.toString());
      variable.setContainer(this);
      variable.set(value);
      super.put(keyObj, variable);
    }
    return result;
  }

  /**
   * Serves 1-based indexing: a number or numeric string n reads position n-1, so "2" reads the
   * second argument. Strings that CFDouble cannot parse fall back to a lookup by name.
   */
  Object arrayGetAt(Object pos)
  {
    if ((pos instanceof Number))
      return get(Cast._int(pos) - 1);
    if ((pos instanceof String))
    {
      try
      {
        double d = CFDouble.parseDouble((String) pos);
        return get(Cast._int(d) - 1);
      }
      catch (NumberFormatException e)
      {
      }

    }

    return get(pos);
  }

  /**
   * Inserting at index == size() appends through put under key index+1. Otherwise the new key is
   * spliced into the order list, and if the key previously at that index was numeric, the later
   * numeric keys are renumbered.
   */
  public void add(int index, Object value)
  {
    Integer newKey = new Integer(index + 1);

    if (index == size())
    {
      put(newKey, value);
    }
    else
    {
      boolean doReindex = false;
      // Decided before the splice, because afterwards getKey(index) would return the new key.
      if (CfJspPage.internalIsNumeric(getKey(index)))
        doReindex = true;
      this.entryOrderValues.add(index, newKey);
      if (doReindex)
      {
        // Shift the numeric keys after the inserted position up by one
        int newLastIndex = size() - 1;
        // Walks from the end so that each key moves into a slot already vacated. Inserting at 0
        // before keys 1 and 2 moves 2 to 3 first, then 1 to 2, and the new value takes key 1.
        // Walking forward would overwrite 2 with the Variable from 1 before 2 was moved.
        for (int i = newLastIndex; i > index; i--)
        {
          Object key = this.entryOrderValues.get(i);
          if (CfJspPage.internalIsNumeric(key))
          {
            Integer keyOneUp = new Integer(Cast._int(key) + 1);
            super.put(keyOneUp, super.remove(key));
            this.entryOrderValues.set(i, keyOneUp);
          }
        }
      }
      Variable variable = new Variable(newKey.toString());
      variable.setContainer(this);
      variable.set(value);
      super.put(newKey, variable);
    }
  }

  /**
   * Removes the key at the 0-based index from both the order list and the map, and returns what
   * the map held under it.
   */
  public Object remove(int index)
  {
    if ((index < 0) || (index >= size())) {
      throw new InvalidArrayIndexException(index, this.entryOrderValues.size());
    }
    return super.remove(this.entryOrderValues.remove(index));
  }

  /**
   * The key is lowercased to match how put records string keys in the order list.
   */
  public Object remove(Object key)
  {
    this.entryOrderValues.remove(key.toString().toLowerCase());
    return super.remove(key);
  }

  public Object remove(Key key)
  {
    this.entryOrderValues.remove(key.getKeyString().toLowerCase());
    return super.remove(key);
  }

  /**
   * Counts the order list rather than the map.
   */
  public int size()
  {
    return this.entryOrderValues.size();
  }

  /**
   * Walks the underlying map in its own iteration order and unwraps each Variable to its value.
   * Each value is copied through ObjectDuplicator with one refCache shared across all values. The
   * copy is rebuilt through the array constructor, which wraps every value in a fresh Variable
   * under its key string.
   */
  public synchronized Map duplicate(IdentityHashMap refCache) throws IllegalAccessException
  {
    if(refCache==null)
        refCache = new IdentityHashMap();
    Object[] keys = new Object[map.size()];
    Object[] duplicatedValues = new Object[map.size()];
    int i=0;

    for(Map.Entry<Key,Object> entry : map.entrySet()) {
        keys[i] = entry.getKey().getKeyString();
        Object val =  entry.getValue();
        if(val instanceof Variable)
            val = ((Variable)val).value;
        duplicatedValues[i] = ObjectDuplicator.duplicate(val,refCache);
        i++;
    }
    return new ArgumentCollection(keys,duplicatedValues);
  }

  /**
   * Returns the stored Variables rather than Map.Entry objects, in hash order rather than argument
   * order; both enumerations below rely on that element type.
   */
  public Set entrySet()
  {
    return new ArgumentCollectionSet();
  }

  private Object[] getValues()
  {
    return values().toArray();
  }

  public Enumeration elements()
  {
    return new ArgumentElementsEnumeration(entrySet().iterator());
  }

  public Enumeration keys()
  {
    return new ArgumentKeysEnumeration(entrySet().iterator());
  }

  public int getScopeType()
  {
    return 1;
  }

  public MemoryTrackerProxy getMemoryTrackerProxy()
  {
    return this.mtProxy;
  }

  public void setMemoryTrackerProxy(MemoryTrackerProxy mtp)
  {
    this.mtProxy = mtp;
  }

  public Iterator valuesIterator()
  {
    return values().iterator();
  }

  // Set of the Variable objects held in this collection
  class ArgumentCollectionSet extends HashSet
  {
    ArgumentCollectionSet()
    {
      // Filled once from a snapshot of values(), so later changes to the collection do not show in
      // an existing set.
      Object[] values = ArgumentCollection.this.getValues();
      for (int i = 0; i < values.length; i++)
      {
        Object value = values[i];
        if ((value instanceof Variable))
          add(value);
      }
    }
  }

  /**
   * Unwraps each Variable from the iterator to its value, yielding null for any other element.
   */
  static class ArgumentElementsEnumeration
    implements Enumeration
  {
    Iterator it;

    ArgumentElementsEnumeration(Iterator it)
    {
      this.it = it;
    }

    public boolean hasMoreElements()
    {
      return this.it.hasNext();
    }

    public Object nextElement()
    {
      Object next = this.it.next();
      if ((next instanceof Variable))
        return ((Variable) next).value;

      return null;
    }
  }

  /**
   * Reuses the iterator handling of the values enumeration but yields each Variable's key instead
   * of its value.
   */
  class ArgumentKeysEnumeration extends ArgumentCollection.ArgumentElementsEnumeration
  {
    ArgumentKeysEnumeration(Iterator it)
    {
      super(it);
    }

    public Object nextElement()
    {
      Object next = this.it.next();
      if ((next instanceof Variable))
        return ((Variable) next).getKey();

      return null;
    }
  }
}
