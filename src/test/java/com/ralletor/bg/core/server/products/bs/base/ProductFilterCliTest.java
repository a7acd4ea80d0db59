package com.ralletor.bg.core.server.products.bs.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;

import org.junit.Test;

/**
 * The in-memory part status filter with "All" selected keeps a product whose parts all have the
 * status, and drops one with a part that has another status.
 */
public class ProductFilterCliTest
{
	private static Product product(String... statuses)
	{
		Product product = new Product("P1", "Product 1");
		for (int i = 0; i < statuses.length; i++)
		{
			Part part = new Part("Part" + i, null, "f" + i + ".pdf", null);
			part.setStatus(new P_TStatus(statuses[i], "user", ""));
			product.getParts().add(new ProductPart(product, part));
		}
		return product;
	}

	@Test
	public void partStatusAllKeepsOnlyProductsWhoseEveryPartMatches()
	{
		ProductFilter filter = new ProductFilter();
		filter.setPartStatusValue("Approved");
		filter.setPartStatusSelection(ProductFilter.PartStatusSelection.All);
		ProductFilterCli cli = new ProductFilterCli(null, filter);

		assertTrue(cli.match(product("Approved", "Approved")));
		assertFalse(cli.match(product("Approved", "Rejected")));
	}
}
