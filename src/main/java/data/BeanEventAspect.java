package data;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * BeanEventAspect.java: Fires a property change after each setter of a {@link Bound} class or
 * of a subclass, so that listeners such as JGoodies models see every edit.
 */
@Aspect
public class BeanEventAspect {

	/** Base class of bound beans: holds their listeners. */
	public static class BoundBean {
		private final transient PropertyChangeSupport support = new PropertyChangeSupport(this);

		public void addPropertyChangeListener(PropertyChangeListener listener) {
			support.addPropertyChangeListener(listener);
		}

		public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
			support.addPropertyChangeListener(property, listener);
		}

		public void removePropertyChangeListener(PropertyChangeListener listener) {
			support.removePropertyChangeListener(listener);
		}

		public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
			support.removePropertyChangeListener(property, listener);
		}

		protected void firePropertyChange(String property, Object oldValue, Object newValue) {
			support.firePropertyChange(property, oldValue, newValue);
		}
	}

	@Around("execution(void (@data.Bound *)+.set*(*)) && this(bean)")
	public Object fire(ProceedingJoinPoint join, BoundBean bean) throws Throwable {
		Object result = join.proceed();
		// No old value is read before the change, as some getters compute from what the setter
		// sets; a null old value makes every change heard.
		String property = Introspector.decapitalize(join.getSignature().getName().substring(3));
		bean.firePropertyChange(property, null, read(bean, property));
		return result;
	}

	/** The property's current value, or null when it has no getter. */
	private static Object read(Object bean, String property) throws Exception {
		try {
			for (PropertyDescriptor d : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors())
				if (d.getName().equals(property) && d.getReadMethod() != null)
					return d.getReadMethod().invoke(bean);
		} catch (IntrospectionException e) {
			/* no bean info: nothing to compare */
		}
		return null;
	}
}
