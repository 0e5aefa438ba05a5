package com.caltator.reviewwizard.app;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Iterator class to navigate through reviewtexts.
 */
public class ReviewTextAdapter
	{
	/**
	 * m_pos indexes the top-level list: -1 is before the first item and size() is past the last.
	 * At most one of m_childYes and m_childNo is true; when one is, m_childPos indexes that child
	 * list of the item at m_pos.
	 */
	private List<ReviewText> m_text;
	private int m_pos;
	private int m_childPos;
	private boolean m_childYes;
	private boolean m_childNo;
	
	public ReviewTextAdapter(List<ReviewText> text)
		{
		m_text = text;
		m_pos = 0;
		m_childPos = 0;
		m_childYes = false;
		m_childNo = false;
		}
	
	public ReviewTextAdapter(List<ReviewText> text, Comparator<ReviewText> comparator)
		{
		if (null != comparator)
			{
			// Sorts the caller's list in place.
			Collections.sort(text, comparator);			
			m_text = text;
			}
		else
			{
			m_text = text;
			}
		m_pos = 0;
		m_childPos = 0;
		m_childYes = false;
		m_childNo = false;
		}
	
	/*
	 * Returns previous review text. If there isn't one, return null.
	 */
	public ReviewText previous()
		{
		ReviewText rt = null;
		
		if (null == m_text || m_text.size() == 0)
			{
			return null;
			}
		
		// From the first top-level item, stepping back moves to -1 and returns null.
		if (m_pos == 0 && m_childYes == false && m_childNo == false)
			{
			m_pos--;
			}
		else
			{
			if (m_pos < 0)
				{
				return null;
				}
			
			else if (m_pos >= m_text.size())
				{
				// return last index
				rt = last();				
				}
			else
				{
				rt = getCurrent();
				
				if (null == rt)
					{
					return null;
					}
				
				if (m_childYes)
					{
					ReviewText parent = m_text.get(m_pos);
				
					List<ReviewText> children = parent.getChildrenIfYes();
					if (m_childPos > 0)
						{
						// still in the middle of the children -- easy means
						m_childPos--;
						return children.get(m_childPos);
						}
					
					else if (m_childPos == 0)
						{
						// There are no more positions before the first child
						m_childYes = false;
						m_childPos = 0;
					
						return parent;
						}				
					}
				
				else if (m_childNo)
					{
					ReviewText parent = m_text.get(m_pos);
				
					List<ReviewText> children = parent.getChildrenIfNo();
					if (m_childPos > 0)
						{
						// still in the middle of the children -- easy means
						m_childPos--;
						return children.get(m_childPos);
						}					
					else if (m_childPos == 0)
						{
						// There are no more positions before the first child
						m_childNo = false;
						m_childPos = 0;

						return parent;
						}				
					}
			
				// Steps back to the previous top-level item. If that item's response opens a child
				// list, the step lands on its last child instead, mirroring next().
				rt = getPrevFlat();
				if (null == rt)
					{
					return null; // shouldn't ever get here...
					}
				else if (rt.getResponse() == ReviewText.RESPONSE_OK && rt.getChildrenIfYes().size() > 0)
					{
					// We came "in" from the next node... we're entering a children YES
					// list
					m_childYes = true;
					m_childNo = false;				
					m_childPos = rt.getChildrenIfYes().size()-1;
					rt = rt.getChildrenIfYes().get(m_childPos);
					}
				else if (rt.getResponse() == ReviewText.RESPONSE_NOTOK && rt.getChildrenIfNo().size() > 0)
					{
					// We came "in" from the next node... we're entering a children NO
					// list
					m_childNo = true;
					m_childYes = false;				
					m_childPos = rt.getChildrenIfNo().size()-1;
					rt = rt.getChildrenIfNo().get(m_childPos);
					}
				}
			
			}
		
		return rt;
		}
	
	/**
	 * Sets the current iterator state to the specified review text. 
	 * Return false if the review text cannot be found.
	 */
	public boolean setPos(ReviewText rt)
		{
		// Walks forward from first() with next(). On success the iterator is left at the match;
		// otherwise it is left past the end.
		ReviewText match = this.first();
		while (null != match)
			{
			if (match.equals(rt))
				{
				return true;
				}
			match = this.next();
			}
		return false;
		}
	
	/**
	 * Returns true if there are more reviewTexts after this one.
	 */
	public boolean hasNext()
		{
		// Past the end next() does not move, so there is nothing to probe or undo.
		if (null != m_text && m_pos >= m_text.size())
			{
			return false;
			}
		// Probes by stepping forward then back. Both methods must undo each other exactly or the
		// position drifts.
		ReviewText rt = this.next();
		this.previous();
		
		if (null == rt)
			{
			return false;
			}
		else
			{
			return true;
			}
		}

	/**
	 * Returns true if there are reviewTexts *before* this one.
	 * As a convenience, also returns false if there is no current
	 * index.
	 */
	public boolean hasPrevious()
		{
		// Before the first item previous() does not move, so there is nothing to probe or undo.
		if (m_pos < 0)
			{
			return false;
			}
		ReviewText rt = this.previous();
		this.next();
		
		if (null == rt)
			{
			return false;
			}
		else
			{
			return true;
			}
		}

	/*
	 * Returns next review text, or null if done.
	 */
	public ReviewText next()
		{
		ReviewText rt = null;
		
		if (null == m_text || m_text.size() == 0)
			{
			return null;
			}
		
		if (m_pos < 0)
			{
			return first();
			}
		
		rt = getCurrent();
		
		if (null == rt)
			{
			return null;
			}
		
		if (m_childYes)
			{
			ReviewText parent = m_text.get(m_pos);
			
			List<ReviewText> children = parent.getChildrenIfYes();
			if (m_childPos < children.size()-1)
				{
				// still in the middle of the children -- easy means
				m_childPos++;
				return children.get(m_childPos);
				}
			
			else if (m_childPos >= children.size()-1)
				{
				// There are no more children to traverse
				m_childYes = false;
				m_childPos = 0;
				
				return getNextFlat();
				}				
			}
		
		else if (m_childNo)
			{
			ReviewText parent = m_text.get(m_pos);
			
			List<ReviewText> children = parent.getChildrenIfNo();
			if (m_childPos < children.size()-1)
				{
				// still in the middle of the children -- easy means
				m_childPos++;
				return children.get(m_childPos);
				}
			
			else if (m_childPos >= children.size()-1)
				{
				// There are no more children to traverse
				m_childNo = false;
				m_childPos = 0;
				
				return getNextFlat();
				}				
			}
		
		// Children are followed only when the parent's response selects them: OK enters the yes
		// list, NOTOK the no list. Any other response skips both lists.
		if (rt.getResponse() == ReviewText.RESPONSE_OK && rt.getChildrenIfYes().size() > 0)
			{
			// We just walked off the facade *or* feature node... 
			// we're entering a children YES list
			m_childYes = true;
			m_childNo = false;				
			m_childPos = 0;
			rt = rt.getChildrenIfYes().get(m_childPos);
			}

		else if (rt.getResponse() == ReviewText.RESPONSE_NOTOK && rt.getChildrenIfNo().size() > 0)
			{
			// We're entering a children NO list
			m_childNo = true;
			m_childYes = false;				
			m_childPos = 0;
			rt = rt.getChildrenIfNo().get(m_childPos);
			}
	
		else
			{
			// Go on to the next thing.
			rt = getNextFlat();
			}
		
		return rt;
		}

	private ReviewText getNextFlat()
		{
		ReviewText retVal = null;
		// Moving past the last item sets m_pos to size(), where getCurrent returns null and
		// iteration stops.
		if (m_pos < (m_text.size()-1))
			{
			m_pos++;
			retVal = m_text.get(m_pos);				
			}			
		else if (m_pos < m_text.size())
			{
			m_pos++;
			}
		return retVal;
		}
	
	private ReviewText getPrevFlat()
		{
		ReviewText retVal = null;
		
		if (null == m_text || m_text.size() == 0)
			{
			return null;
			}
		
		if (m_pos > 0)
			{
			m_pos--;
			retVal = m_text.get(m_pos);				
			}			
		else if (m_pos == 0)
			{
			m_pos--;
			}
		return retVal;
		}
	
	/**
	 * Returns the current review text.
	 *
	 * @return null if no reviewText has been returned by calls to next 
	 * or previous; otherwise, returns current reviewText.
	 */
	public ReviewText getCurrent()
		{
		ReviewText rt = null;
	
		if (null == m_text || m_pos < 0 || m_text.size() == 0)
			{
			return rt;
			}
		
		if (m_pos >= m_text.size())
			{
			return rt;
			}
		
		rt = m_text.get(m_pos);
		
		// A child is found through its parent at m_pos, so m_pos stays on the parent while inside
		// the children.
		if (m_childYes)
			{
			rt = rt.getChildrenIfYes().get(m_childPos);
			}
		else if (m_childNo)
			{
			rt = rt.getChildrenIfNo().get(m_childPos);
			}
			
		return rt;
		}
	
	public ReviewText first()
		{
		ReviewText rt = null;
		
		if (null != m_text && m_text.size() != 0)
			{
			// m_childPos is not reset here. Nothing reads it while both flags are false.
			m_childYes = false;
			m_childNo = false;
			m_pos = 0;
			rt = m_text.get(m_pos);
			}
	
		return rt;
		}
	
	public ReviewText last()
		{
		ReviewText rt = null;
		
		if (null != m_text && m_text.size() != 0)
			{
			m_childYes = false;
			m_childNo = false;
			m_pos = m_text.size()-1;
			rt = m_text.get(m_pos);

			// Lands on the last child when the final parent's response opens its list, so
			// previous() from the end walks the children first.
			if (rt.getResponse() == ReviewText.RESPONSE_OK && rt.getChildrenIfYes().size() > 0)
				{
				// We just walked off the facade *or* feature node... 
				// we're entering a children YES list
				List<ReviewText> children = rt.getChildrenIfYes();
				
				m_childYes = true;
				m_childNo = false;				
				m_childPos = children.size()-1;
				rt = children.get(m_childPos);
				}

			else if (rt.getResponse() == ReviewText.RESPONSE_NOTOK && rt.getChildrenIfNo().size() > 0)
				{
				// We just walked off the facade *or* feature node... 
				// we're entering a children NO list
				List<ReviewText> children = rt.getChildrenIfNo();
				
				m_childYes = false;
				m_childNo = true;				
				m_childPos = children.size()-1;
				rt = children.get(m_childPos);
				}
			}
	
		return rt;
		}

	
	public static class ReviewTextQuestionSort implements Comparator<ReviewText>
		{
		/**
		 * Implements comparison based on question
		 */
		public int compare(ReviewText lhs, ReviewText rhs) {
			return lhs.getQuestion().compareTo(rhs.getQuestion());
			}
		}

	public static class ReviewTextSubheadingSort implements Comparator<ReviewText>
		{
		/**
		 * Implements comparison based on subheading, then children ordered by parents.
		 */
		public int compare(ReviewText lhs, ReviewText rhs) 
			{
			String strLHS;
			String strRHS;
			
			if (null != lhs.getParent())
				{
				// Puts a child right after its parent. For example, the parent key "A_Roof" sorts
				// before its child's key "A_Roof_2". A null subheading becomes the text "null".
				strLHS = new String(lhs.getSubheading() + "_" + lhs.getParent().getQuestion() + "_2");
				}
			else
				{
				strLHS = new String(lhs.getSubheading() + "_" + lhs.getQuestion());							
				}

			if (null != rhs.getParent())
				{
				strRHS = new String(rhs.getSubheading() + "_" + rhs.getParent().getQuestion() + "_2");
				}
			else
				{
				strRHS = new String(rhs.getSubheading() + "_" + rhs.getQuestion());							
				}
			
			return strLHS.compareTo(strRHS);
			}
		}

	public static class ReviewTextQuestionSeq implements Comparator<ReviewText>
		{
		/**
		 * Implements comparison based on rf_seq.
		 */
		public int compare(ReviewText lhs, ReviewText rhs) { 
			// Subtraction: 3 against 5 gives -2.
			return (lhs.getRfSeq() - rhs.getRfSeq());
			}
		}

	}
