/*
 * Exposes an object's fields as Props through reflection. values walks the declared fields of the
 * class and its superclasses and collects persistent, non-entity, non-proxy fields. getT reads a
 * field by name and converts it with Global.getStruct(). setT writes a converted value and also
 * updates the paired ManyToOne field or its "Id" counterpart. clear and removeT do nothing.
 */
package octopus.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

public class ClassProps extends Props
{
  Object obj;

  public ClassProps(Object obj)
  {
    this.obj = obj;
  }

  public Object getObj()
  {
    return obj;
  }

  public boolean has(String name)
  {
    return findField(name,null) != null;
  }

  public void clear()
  {
  }

  @Override
  public List<Value> values()
  {
    List<Value> values = new ArrayList<>();
    Class clazz = obj.getClass();
    do
    {
      for (Field field : clazz.getDeclaredFields())
      {
        field.setAccessible(true);
        // Skips fields whose type is an @Entity class, and fields that Utils.fieldIsPersistent
        // rejects.
        if (field.getType().getAnnotation(Entity.class) == null && Utils.fieldIsPersistent(field))
        {
          // Skips fields whose types come from javassist or reflection packages, and fields whose
          // names start with CGLIB$.
          if (field.getType().getName().indexOf("javassist")==-1
              && field.getType().getName().indexOf(".reflect.")==-1
              && !field.getName().startsWith("CGLIB$"))
          {
            try
            {
              values.add(new Value(field.getName(), field.get(obj)));
            }
            catch (IllegalAccessException e)
            {
              throw new CannotHappenException(e);
            }
          }
        }
      }
      clazz = clazz.getSuperclass();
    }
    while (clazz != Object.class);
    return values;
  }

  /**
   * Throws when the field is absent, and also when it holds null or converts to null.
   */
  public <T> T getReqT(String name,Class<T> clazz)
  {
    T value = getT(name,clazz);
    if (value == null)
      throw new RuntimeException("Field \""+name+"\" not found in "+obj.getClass().getName());
    return value;
  }

  public <T> T getT(String name,Class<T> clazz)
  {
    Field field = findField(name,null);
    if (field == null)
      return null;
    field.setAccessible(true);
    try
    {
      return Global.getStruct().convertValue(field.get(obj),clazz);
    }
    catch(IllegalAccessException e)
    {
      throw new CannotHappenException(e);
    }
  }

  public void setT(String name,Object value)
  {
    setT(name, value, null);
  }


  public void removeT(String name)
  {
  }

  /**
   * When a field map is given it replaces the class lookup, so a name missing from the map counts
   * as no field.
   */
  protected Field findField(String name, Map<String, Field> fields)
  {
    return fields == null ? Utils.findField(obj.getClass(), name) : fields.get(name);
  }

  public void setT(String name, Object value, Map<String, Field> fields)
  {
    try
    {
      Field field = findField(name,fields);
      
      if (field == null)
        return;
      
      // Unknown, final and @Id fields are skipped silently, with no exception.
      if ((field.getModifiers() & Modifier.FINAL) == Modifier.FINAL)
        return;

      if (field.getAnnotation(Id.class) != null)
        return;
      
      field.setAccessible(true);
      field.set(obj,Global.getStruct().convertValue(value,field.getType()));

      // For example, setting "ownerId" also sets a ManyToOne field "owner" from the same value.
      // Setting a ManyToOne "owner" also sets "ownerId". Each value is converted to its target
      // field's type.
      if (name.length() > 2 && name.charAt(name.length()-2) == 'I' && name.charAt(name.length()-1) == 'd')
      {
        Field objField = findField(name.substring(0,name.length()-2),fields);
        if (objField != null && (objField.getAnnotation(ManyToOne.class) != null))
        {
          objField.setAccessible(true);
          objField.set(obj,Global.getStruct().convertValue(value,objField.getType()));
        }
      }
      else
      {
        Field idField = findField(name+"Id",fields);
        if (idField != null && (field.getAnnotation(ManyToOne.class) != null))
        {
          idField.setAccessible(true);
          idField.set(obj,Global.getStruct().convertValue(value,idField.getType()));
        }
      }
    }
    catch(IllegalAccessException e)
    {
      throw new CannotHappenException(e);
    }
  }


}
